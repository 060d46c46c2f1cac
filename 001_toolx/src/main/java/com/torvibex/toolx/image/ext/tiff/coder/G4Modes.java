package com.torvibex.toolx.image.ext.tiff.coder;

/**
 * Rows of codeTable are indexed by mode number, and that order must match getModeName.
 */
final class G4Modes {
	/**
	 * Default coding table for G4
	 */
	static final int codeTable[][] = { { 0x4, 0x01, 0xf00, 0x100 }, // PASS
			{ 0x3, 0x01, 0xe00, 0x200 }, // HORIZONTAL
			{ 0x1, 0x01, 0x800, 0x800 }, // VERTICAL_CENTER
			{ 0x3, 0x03, 0xe00, 0x600 }, // VERTICAL_RIGHT_1
			{ 0x6, 0x03, 0xfc0, 0x0c0 }, // VERTICAL_RIGHT_2
			{ 0x7, 0x03, 0xfe0, 0x060 }, // VERTICAL_RIGHT_3
			{ 0x3, 0x02, 0xe00, 0x400 }, // VERTICAL_LEFT_1
			{ 0x6, 0x02, 0xfc0, 0x080 }, // VERTICAL_LEFT_2
			{ 0x7, 0x02, 0xfe0, 0x040 }, // VERTICAL_LEFT_3
			{ 0xa, 0x0f, 0xffc, 0x03c }, // EXTENDED_2D
			{ 0xc, 0x0f, 0xfff, 0x00f }, // EXTENDED_1D
			{ 0xc, 0x01, 0xfff, 0x001 }, // EOL
	};

	/**
	 * Get the name of a coding mode
	 * 
	 * @param mode
	 *            Mode index
	 * @return Description
	 */
	static String getModeName(final int mode) {
		// Mode numbers outside 0 to 11 keep this "UNKNOWN:" text with the number attached.
		String exit = "UNKNOWN:" + mode;
		switch (mode) {
		case 0:
			exit = "PASS";
			break;

		case 1:
			exit = "HORIZONTAL";
			break;

		case 2:
			exit = "VERTICAL_CENTER";
			break;

		case 3:
			exit = "VERTICAL_RIGHT_1";
			break;

		case 4:
			exit = "VERTICAL_RIGHT_2";
			break;

		case 5:
			exit = "VERTICAL_RIGHT_3";
			break;

		case 6:
			exit = "VERTICAL_LEFT_1";
			break;

		case 7:
			exit = "VERTICAL_LEFT_2";
			break;

		case 8:
			exit = "VERTICAL_LEFT_3";
			break;

		case 9:
			exit = "EXTENDED_2D";
			break;

		case 10:
			exit = "EXTENDED_1D";
			break;

		case 11:
			exit = "EOL";
			break;
		}
		return exit;
	}

	/**
	 * No constructor
	 */
	private G4Modes() {
	}
}
