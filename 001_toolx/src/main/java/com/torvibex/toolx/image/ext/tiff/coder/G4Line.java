package com.torvibex.toolx.image.ext.tiff.coder;

/**
 * Standard work line for a bi-level image, mainly used for the CCITT G4 codings
 * 
 * 
 */
final class G4Line {
	/**
	 * The buffer that holds the information
	 */
	private byte[] buffer;

	/**
	 * Line length
	 */
	private int length;

	/**
	 *General mode counter (by run index)
	 */
	private int modeCount;

	/**
	 * Counter for reference information (by change index)
	 */
	private int changeCount;

	/**
	 * Write position
	 */
	private int writePos;

	/**
	 * Read position
	 */
	private int readPos;

	/**
	 * Basic constructor
	 */
	G4Line(final byte[] buffer, final int length) {
		this.buffer = buffer;
		this.length = length;
	}

	/**
	 * Getters
	 */
	final byte[] getBuffer() {
		return buffer;
	}

	final int getLength() {
		return length;
	}

	final int getChangeCount() {
		return changeCount;
	}

	final void setChangeCount(final int value) {
		changeCount = value;
	}

	/**
	 * Is this a white run ?
	 */
	final boolean isWhiteRun() {
		// Runs alternate starting with white: even counts are white runs and odd counts are black
		// runs.
		return ((modeCount & 1) == 0);
	}

	/**
	 * Write a run simply
	 * 
	 * @param runLength
	 *            Number of pixels with the same value
	 */
	final void writeRun(final int runLength) {
		// We write by following the current mode: 0 for white, 1 for black
		final int value = isWhiteRun() ? 0 : 1;
		// There is no bounds check, so writePos + runLength must not exceed the buffer size.
		for (int x = 0; x < runLength; x++)
			buffer[writePos++] = (byte) value;

		// And we assume a run has just be done, the read position is at the
		// end of the run and the current modulo count is current + 1
		modeCount++;
		// After a write, reading resumes at the write end, and the change count follows the run
		// count.
		readPos = writePos;
		changeCount = modeCount;
	}

	/**
	 * Get the current write position
	 * 
	 * @return Write index
	 */
	final int getWritePos() {
		return writePos;
	}

	/**
	 * Get the current read position
	 * 
	 * @return Read index
	 */
	final int getReadPos() {
		return readPos;
	}

	/**
	 * Force the read position
	 * 
	 * @param pos
	 *            Read index
	 */
	final void setReadPos(final int pos) {
		readPos = pos;
	}

	/**
	 * Clear the reference indices
	 */
	final void clearReference() {
		// Clear the indices
		changeCount = 0;
		readPos = 0;
	}

	/**
	 * Force the read position to the final change
	 */
	final void skipToEnd() {
		// Mostly to skip the end of line
		readPos = length;
	}

	/**
	 * Is the reading at the end of the line ?
	 */
	final boolean isReadAtEnd() {
		return readPos >= length;
	}

	/**
	 * Advance the read position to the next change
	 * 
	 * @return Read position
	 */
	final int advanceChange() {
		// We look to immediate previous value and skip this data until a
		// different value is met or the line end
		final int value = (changeCount & 1) == 0 ? 0 : 1;
		// The colour being skipped comes from the parity of changeCount. The scan stops at length,
		// whatever the buffer size.
		while ((readPos < length) && (buffer[readPos] == value))
			readPos++;
		// The count grows even when already at the line end, so repeated calls keep alternating
		// colour.
		changeCount++;
		return readPos;
	}

	/**
	 * Skip two changes, the parameter is not used
	 * 
	 * @param changes
	 *            Change to be done
	 * @return New read position
	 */
	final int skipPair(final int changes) {
		// Skip two changes
		for (int x = 0; x < 2; x++)
			advanceChange();
		// Exactly two changes are always skipped. The argument has no effect.
		return readPos;
	}

	/**
	 * Simply advance at the previous first change
	 */
	final void stepBack() {
		// With no change or one change behind, the only earlier change is the line start.
		if (changeCount <= 1) {
			// At the beginining
			changeCount = 0;
			readPos = 0;

		} else {
			// May be zero
			if (readPos >= length)
				readPos = length - 1;

			// Skip sequentially the current change, the previous white or black
			// run and the previous white or black run
			int value = (changeCount & 1) == 0 ? 0 : 1;
			// The scan may go to -1 when the run reaches the line start, which is handled below.
			while ((readPos >= 0) && (buffer[readPos] == value))
				readPos--;
			changeCount--;

			// The parity has just changed, so this loop skips the run of the opposite colour
			// before it.
			value = (changeCount & 1) == 0 ? 0 : 1;
			while ((readPos >= 0) && (buffer[readPos] == value))
				readPos--;

			// Memorise this index for the coding
			if (readPos < 0)
				readPos = 0;
			else
				readPos++;
		}
	}

	/**
	 * Clear the line
	 */
	final void reset() {
		// Clear the values
		modeCount = 0;
		changeCount = 0;
		writePos = 0;
		readPos = 0;
	}

	/**
	 * Get the write state
	 * 
	 * @return Save position and read position
	 */
	final Object saveState() {
		// Build buffer
		return new int[] {
				modeCount, changeCount,
				writePos, readPos };
	}

	/**
	 * Restore the state descriptor
	 * 
	 * @param state
	 *            Stored state object
	 */
	final void restoreState(final Object state) {
		// Read the buffer
		final int[] item = (int[]) state;
		// The index order must match saveState: mode count, change count, write position, read
		// position.
		modeCount = item[0];
		changeCount = item[1];
		writePos = item[2];
		readPos = item[3];
	}

	/**
	 * Names under which the CCITT G4 decoder calls the members above
	 */
	final int nextChange() {
		return advanceChange();
	}

	final int getPosition() {
		return readPos;
	}

	final void appendRun(final int runLength) {
		writeRun(runLength);
	}

	final boolean isComplete() {
		return writePos >= length;
	}
}
