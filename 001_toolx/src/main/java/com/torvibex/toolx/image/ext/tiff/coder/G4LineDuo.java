package com.torvibex.toolx.image.ext.tiff.coder;

/**
 * Standard work line in reference with the previous coded line, it is the
 * couple of coding lines for the CCITT G4 compression
 * 
 */
final class G4LineDuo {
	/**
	 * The buffer that holds the line to be coded
	 */
	private G4Line codingLine;

	/**
	 * The buffer that reference the previous line
	 */
	private G4Line referenceLine;

	/**
	 * Basic constructor
	 */
	G4LineDuo(final byte[] buffer1, final byte[] buffer2, final int imageWidth) {
		// Compression buffer and reference
		codingLine = new G4Line(buffer1, imageWidth);
		// The reference starts as one white run of the full width, an all-white line in front of
		// the first coded row.
		referenceLine = new G4Line(buffer2, imageWidth);

		// Fake reference at start
		referenceLine.writeRun(imageWidth);
	}

	/**
	 * Getter
	 */
	final G4Line getCodingLine() {
		return codingLine;
	}

	/**
	 * Getter
	 */
	final G4Line getReferenceLine() {
		return referenceLine;
	}

	/**
	 * Swap the reference line with the coding line
	 */
	final void swapLines() {
		// Swap lines
		final G4Line swapper = codingLine;
		codingLine = referenceLine;
		// The former reference becomes the coding line, read from its start and placed at its
		// first change.
		codingLine.clearReference();
		codingLine.advanceChange();
		referenceLine = swapper;
		// Only the indices are reset. The buffer bytes stay until overwritten by writeRun.
		referenceLine.reset();
	}

	/**
	 * We are in pass mode, we do not write anything
	 */
	final void codePass() {
		// We look the next reference interval
		if (referenceLine.getChangeCount() == 0)
			return;

		// On real data, we assume here at least the b2 index, we check to
		// not turn on the line (really useful for virtual data)
		final int referenceReadPos = referenceLine.getReadPos();
		int codingReadPos = codingLine.getReadPos();
		// The coding line advances two changes at a time until it passes the reference read
		// position.
		while (codingReadPos <= referenceReadPos) {
			// Test the possible end of line which has stopped the progression
			if (codingLine.isReadAtEnd())
				return;

			// We skip two changes; if the position does not move, we go to
			// the end of the line
			final int previous = codingReadPos;
			// If a pair skip makes no progress, the loop would never end, so reading is forced to
			// the line end.
			if ((codingReadPos = codingLine.skipPair(2)) <= previous) {
				codingLine.skipToEnd();
				return;
			}
		}
	}
}
