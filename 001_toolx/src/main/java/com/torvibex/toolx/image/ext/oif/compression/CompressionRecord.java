package com.torvibex.toolx.image.ext.oif.compression;

/**
 * Tile compression result.
 */
public final class CompressionRecord {

	/**
	 * True if compression has failed.
	 */
	private boolean failed;

	/**
	 * Compression type.
	 */
	private int compressionType;

	/**
	 * Pre-tile compression info.
	 */
	private long compressionInfo;

	/**
	 * Compression data.
	 * The array length may be greater than the
	 * actual size of the compression data. The latter
	 * is retrieved by taking into account only the
	 * <code>#getSize()</code> first bytes.
	 */
	private ArrayOutputStream compressionData;

	/**
	 * Constructor.<br>
	 * Create a new compression record with
	 * empty values and a failed status.
	 */
	public CompressionRecord() {
		// This marks a failure: such a record carries no data and reports a data size of 0.
		this.failed = true;

		this.compressionType = 0;
		this.compressionInfo = 0L;

		this.compressionData = null;
	}

	/**
	 * Constructor.<br>
	 * Create a new compression record with
	 * given values and a success status.
	 * 
	 * @param type Compression type.
	 * @param info Pre-tile compression info.
	 * @param data Compression data.
	 */
	public CompressionRecord(int type, long info, ArrayOutputStream data) {
		// Success does not imply data, since a null stream is allowed and reads as size 0.
		this.failed = false;

		this.compressionType = type;
		this.compressionInfo = info;

		// The stream is kept as given, so later writes to it change this record's data and size.
		this.compressionData = data;
	}

	/**
	 * @return True if the compression
	 *   associated to this record has failed.
	 */
	public final boolean hasFailed() {
		return this.failed;
	}

	/**
	 * @return Compression type.
	 */
	public final int getCompressionType() {
		return this.compressionType;
	}

	/**
	 * @return Compression info.
	 */
	public final long getCompressionInfo() {
		return this.compressionInfo;
	}

	/**
	 * Accordingly to the compression type saved within this record,
	 * this method returns the compression data as an array output stream.
	 * The first bytes of its array can be needed to decompress
	 * tile data.
	 * 
	 * @return Compression data stream.
	 */
	public final ArrayOutputStream getCompressionData() {
		return this.compressionData;
	}

	/**
	 * @return Size of compression data.
	 */
	public final int getCompressionDataSize() {
		// Null data counts as zero bytes, which the manager treats as the best possible result.
		if (compressionData == null) {
			return 0;
		}

		return compressionData.getSize();
	}
}
