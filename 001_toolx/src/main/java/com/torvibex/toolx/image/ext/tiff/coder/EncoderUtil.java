package com.torvibex.toolx.image.ext.tiff.coder;

/**
 * Coding tools
 * 
 */
final class EncoderUtil {
	/**
	 * No constructor
	 */
	private EncoderUtil() {
	}
}
