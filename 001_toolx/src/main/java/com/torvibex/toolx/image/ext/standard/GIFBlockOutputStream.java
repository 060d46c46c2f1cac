/*
 * Splits a byte stream into length-prefixed blocks of up to 255 bytes on the wrapped stream, and
 * close writes the last partial block followed by a zero-length terminator. The wrapped stream
 * itself is left open.
 */
package com.torvibex.toolx.image.ext.standard;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data as GIF sub-blocks of at most 255 bytes,
 * terminated by a zero-length block on close
 *
 */
final class GIFBlockOutputStream extends OutputStream
{
    
/////////////////////////////////////////////////////////////
//
// MEMBER ATTRIBUTES
//
/////////////////////////////////////////////////////////////

private OutputStream out;

private byte[] buffer;

private int count;

GIFBlockOutputStream(OutputStream out)
{
    this.out = out;

    this.buffer = new byte[255];
}

public final void write(int v) throws IOException
{
    // A full buffer is flushed only when one more byte arrives, so exactly 255 bytes stay buffered
    // until that byte or close.
    if ( this.count == 255 )
    {
	this.out.write(this.count);
	this.out.write(this.buffer, 0, this.count);

	this.count = 0;
    }

    this.buffer[this.count] = (byte)v;

    this.count++;
}

public final void close() throws IOException
{
    if ( this.count > 0 )
    {
	this.out.write(this.count);
	this.out.write(this.buffer, 0, this.count);

	this.count = 0;
    }

    // The zero byte is written even when nothing was ever buffered, so an empty payload becomes
    // just the terminator.
    this.out.write(0);
}

    
}
