package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Numbers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream backed by a growable byte array.
 */
public final class ArrayOutputStream extends OutputStream {

	/**
	 * Byte array carrying the stream output.
	 */
	private byte[] buffer;

	/**
	 * Number of bytes currently carried by the stream.
	 */
	private int count;

	/**
	 * Constructor.<br>
	 * Create a new array output stream.
	 * 
	 * @param capacity Initial capacity of the byte array internal carrier.
	 */
	public ArrayOutputStream(int capacity) {
		// A capacity of zero is allowed; the first write then grows the array.
		buffer = new byte[capacity];
	}

	/**
	 * Constructor.<br>
	 * Create a new array output stream with a
	 * default capacity of 4096 bytes.
	 */
	public ArrayOutputStream() {
		this(4096);
	}

	/**
	 * Constructor.<br>
	 * Create a new array output stream with a
	 * given byte array buffer and a consumed
	 * size value.
	 * 
	 * @param buffer Byte array buffer.
	 * @param size Size of the array that are actually consumed.
	 */
	public ArrayOutputStream(byte[] buffer, int size) {
		// The given array is kept as the buffer, so the caller and this stream share it; size
		// should not exceed its length.
		this.buffer = buffer;
		this.count = size;
	}

	/**
	 * @return Byte array that holds this stream's data.
	 *   Note that the size of this array may be greater than
	 *   the actual size of this output stream data.
	 */
	public final byte[] getArray() {
		return buffer;
	}

	/**
	 * @return A trimmed copy of the byte array that holds
	 *   this stream data. The size of this byte array is the
	 *   actual size of this stream data.
	 */
	public final byte[] getArrayCopy() {
		if (buffer == null) {
			return null;
		}

		// Only the first count bytes are copied; for example, 10 written bytes in a 4096-byte
		// array give a 10-byte result.
		byte[] copy = new byte[count];

		Numbers.byteArrayCopy(buffer, 0, copy, 0, count);

		return copy;
	}

	/**
	 * @return Size of this array output stream.
	 */
	public final int getSize() {
		return count;
	}

	/**
	 * Reset this array output stream to empty data.
	 */
	public final void reset() {
		// The current array is kept, so its capacity is reused by later writes, and old bytes stay
		// until they are overwritten.
		count = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void write(int byteVal) throws IOException {
		if (count == buffer.length) {
			byte[] oldBuffer = buffer;

			// Doubling keeps single-byte writes cheap on average: 4096 becomes 8192, and an empty
			// array jumps to 4.
			buffer = new byte[oldBuffer.length == 0 ? 4 : (oldBuffer.length << 1)];

			Numbers.byteArrayCopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
		}

		buffer[count++] = (byte) byteVal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void write(byte[] byteTab) throws IOException {
		write(byteTab, 0, byteTab.length);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void write(byte[] byteTab, int off, int len) throws IOException {
		// The array grows to the needed size plus 100 spare bytes; for example, count 10 and len
		// 50 on a 40-byte array give 160 bytes. It also grows when the data would fill the array
		// exactly.
		if ((count + len) >= buffer.length) {
			byte[] oldBuffer = buffer;

			buffer = new byte[count + len + 100];

			Numbers.byteArrayCopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
		}

		Numbers.byteArrayCopy(byteTab, off, buffer, count, len);

		count += len;
	}
}
