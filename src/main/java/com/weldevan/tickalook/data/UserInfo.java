/*
 * Plain holder of the signed-in user's details, tokens and look and tick lists, with public
 * fields; both lists stay null until assigned.
 */
package com.weldevan.tickalook.data;

import java.util.ArrayList;

public class UserInfo
{
	public String	email;
	public String	facebookId;
	public String	gender;
	public String	memberId;
	public String	token;
	public String	name;
	public String	userPass;
	public String	friends;
	public ArrayList<PostItem>	userLooksList = null;
	public ArrayList<PostItem>	userTicksList = null;
    public String currentUploadedLookId;
    public TALMember profile;
}
