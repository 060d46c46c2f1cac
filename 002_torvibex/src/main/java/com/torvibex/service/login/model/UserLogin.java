/*
 * Public-field record that AMF fills from a login reply.
 */
package com.torvibex.service.login.model;

public class UserLogin 
{
	public String id;
	public String username;
	public String userDisplayName;
	public String loginIdentifier;	
}
