// Stand-in for the VK API library com.perm.kate.api (not served): an error answered by VK.
package com.perm.kate.api;

public class KException extends Exception
{
}
