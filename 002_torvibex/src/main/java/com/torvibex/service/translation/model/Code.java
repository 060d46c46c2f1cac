/*
 * Public-field record for one code and its translations.
 */
package com.torvibex.service.translation.model;

public class Code 
{
	public int moduleId;
	public String code;
	public int codeId;
	public long created;
	public Translation[] translations;
}
