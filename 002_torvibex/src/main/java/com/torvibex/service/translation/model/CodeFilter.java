/*
 * Public-field search criteria sent as an argument to findCodes.
 */
package com.torvibex.service.translation.model;

public class CodeFilter 
{
	public String[] codes;
	public String[] modules;
	public String[] languages;
	public String codefilter;
	public String textfilter;
	public boolean addTechnicalCodes;
}
