/*
 * Public-field pair of a numeric language and its text.
 */
package com.torvibex.service.translation.model;

public class Translation 
{
	public int language;
	public String text;
}
