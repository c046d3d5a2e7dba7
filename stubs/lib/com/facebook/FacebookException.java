// Stands in for the Facebook SDK (not served): a login error.
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String message) { super(message); }
}
