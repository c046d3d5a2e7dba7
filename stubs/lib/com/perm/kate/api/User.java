// Stand-in for the VK API library com.perm.kate.api (not served): a VK user's profile fields.
package com.perm.kate.api;

public class User
{
	public long uid;
	public String first_name, last_name, birthdate;
	public int sex;

	User(long uid, String firstName, String lastName, int sex, String birthdate)
	{
		this.uid = uid;
		first_name = firstName;
		last_name = lastName;
		this.sex = sex;
		this.birthdate = birthdate;
	}
}
