/*
 * Holds the decoded image's pixel width and height, which StandardReader caches and reads
 * directly.
 */
package com.torvibex.toolx.image.ext.standard;

/**
 * Image information holder
 * 
 */
public class StandardInfo
{
    int width;
    int height;

    public StandardInfo(int width, int height)
    {
	this.width    = width;
	this.height   = height;
    }

    
}
