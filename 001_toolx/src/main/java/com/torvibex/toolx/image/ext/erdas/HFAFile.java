package com.torvibex.toolx.image.ext.erdas;

import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * An object representing an ERDAS .img file.
 */
final class HFAFile {
	/** The header definition. */
	private final static MIFObjectDefinition HEADER_DEFINITION = new MIFObjectDefinition(
			"Ehfa_HeaderTag", new MIFItemDefinition[] {new MIFItemDefinition("16:clabel", 16, null, "c", null, "label", null), new MIFItemDefinition("1:LheaderPtr", 1, null, "L", null, "headerPtr", null)});

	/** The file definition. */
	private final static MIFObjectDefinition FILE_DEFINITION = new MIFObjectDefinition(
			"Ehfa_File", new MIFItemDefinition[] {new MIFItemDefinition("1:lversion", 1, null, "l", null, "version", null), new MIFItemDefinition("1:LfreeList", 1, null, "L", null, "freeList", null), new MIFItemDefinition("1:LrootEntryPtr", 1, null, "L", null, "rootEntryPtr", null), new MIFItemDefinition("1:sentryHeaderLength", 1, null, "s", null, "entryHeaderLength", null), new MIFItemDefinition("1:LdictionaryPtr", 1, null, "L", null, "dictionaryPtr", null)});

	/** The ERDAS header. */
	private HFAObject header;
	/** The MIF dictionary. */
	private MIFDictionary dictionary;
	/** The dictionary definition for entry objects. */
	private MIFObjectDefinition entryDefinition;
	/** The root entry. */
	private HFAEntry rootEntry;
	/** The entries pointing to image layers. */
	private HFAEntry[] entries;

	/** Creates a new IMG file. */
	private HFAFile() { }

	/**
	 * Gets the ERDAS header.
	 * @return the ERDAS header.
	 */
	final HFAObject getHeader() { return header; }

	/**
	 * Gets the MIF dictionary.
	 * @return the MIF dictionary.
	 */
	final MIFDictionary getDictionary() { return dictionary; }

	/**
	 * Gets the entries pointing to image layers.
	 * @return the entries.
	 */
	final HFAEntry[] getEntries() { return entries; }

	/**
	 * Reads all child entries from a parent entry and registers as child of the
	 * parent. This method is recursive.
	 * @param input the input stream.
	 * @param parent the parent entry.
	 * @param definition the object description.
	 */
	private static void readEntries(RandomItemInput input, HFAEntry parent, MIFObjectDefinition definition) throws Exception {
		// A fresh visited set is created for each call from open, so offsets are only compared
		// within one file.
		readEntries(input, parent, definition, new HashSet<Long>());
	}

	/**
	 * Reads all child entries from a parent entry, keeping track of the
	 * offsets of the entries read so far.
	 * @param input the input stream.
	 * @param parent the parent entry.
	 * @param definition the object description.
	 * @param visited the offsets of the entries already read.
	 */
	private static void readEntries(RandomItemInput input, HFAEntry parent, MIFObjectDefinition definition, Set<Long> visited) throws Exception {
		// Child and next links are unsigned 32-bit offsets; 0 ends the sibling chain.
		long offset = parent.getUnsignedInt("child");

		ArrayList list = new ArrayList(10);

		while (offset != 0) {
			// Rejects any entry offset reached twice. Without this check, a link back into the
			// chain would loop or recurse forever.
			if (!visited.add(Long.valueOf(offset))) {
				throw new RuntimeException("HFAFile : Entry at offset " + offset + " is referenced more than once");
			}
			HFAEntry entry = new HFAEntry(parent.getFile(), definition, parent);
			entry.readAt(input, offset);
			list.add(entry);
			// Depth first: an entry's whole subtree is read before its next sibling. Recursion
			// depth equals tree depth.
			readEntries(input, entry, definition, visited);
			offset = entry.getUnsignedInt("next");
		}

		// Leaves get an empty array, never null, so findChild, findChildrenByType and dump work on
		// every entry read here.
		parent.setChildren((HFAEntry[])list.toArray(new HFAEntry[0]));
	}

	/**
	 * Opens an IMG file.
	 * @param input the file input stream.
	 * @return the IMG file.
	 */
	static HFAFile open(RandomItemInput input) throws Exception {
		HFAFile file = new HFAFile();

		HFAObject tag = new HFAObject(file, HEADER_DEFINITION);
		tag.readAt(input, 0);
		String label = tag.getString("label");
		if (!label.equals("EHFA_HEADER_TAG")) {
			// Only this check closes the input; exceptions thrown later leave it to the caller.
			input.close();
			throw (new RuntimeException("HFAFile : ERDAS IMG file should start with 'EHFA_HEADER_TAG', not with '" + label + "'"));
		}

		long headerOffset = tag.getUnsignedInt("headerPtr");
		file.header = new HFAObject(file, FILE_DEFINITION);
		file.header.readAt(input, headerOffset);

		file.dictionary = MIFDictionary.load(input, file.header.getUnsignedInt("dictionaryPtr"));
		file.entryDefinition = file.dictionary.findDefinition("Ehfa_Entry");
		long rootEntryOffset = file.header.getUnsignedInt("rootEntryPtr");
		file.rootEntry = new HFAEntry(file, file.entryDefinition, null);
		file.rootEntry.readAt(input, rootEntryOffset);
		readEntries(input, file.rootEntry, file.entryDefinition);
		// Only direct children of the root are searched, not deeper entries.
		file.entries = file.rootEntry.findChildrenByType("Eimg_Layer");

		Message.print("HFAFile", "Opened image file, the entries are:");
		// Runs on every open and needs children set on every entry, which readEntries has done.
		file.rootEntry.dump();

		return file;
	}
}
