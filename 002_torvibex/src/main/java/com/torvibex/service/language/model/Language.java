/*
 * Public-field record that AMF fills for each language returned.
 */
package com.torvibex.service.language.model;

public class Language 
{
	public int id;
	public String name;
	public String username;
	public String culture;
	public String culture_flash;	
}
