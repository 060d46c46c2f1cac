package com.torvibex.toolx.image.ext.erdas;

import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/** An entry in an HFA file header. */
class HFAEntry extends HFAObject {
	/** The parent entry (or null if root entry). */
	private HFAEntry parent;

	/** The child entries. */
	private HFAEntry[] children;

	/** Whether the data object has already been read. */
	private boolean loaded;

	/** The data. */
	private HFAObject data;

	/**
	 * Creates a new HFA entry with the given definition.
	 * @param file the HFA file.
	 * @param definition the entry definition.
	 * @param parent the parent entry.
	 */
	HFAEntry(HFAFile file, MIFObjectDefinition definition, HFAEntry parent) {
		super(file, definition);
		this.parent = parent;
	}

	/**
	 * Gets the name of this entry.
	 * @return the name of the entry.
	 */
	final String getName() { return getString("name"); }

	/**
	 * Gets the type of this entry.
	 * @return the type of the entry.
	 */
	private String getType() { return getString("type"); }

	/**
	 * Sets the children of this entry.
	 * @param children the child entries.
	 */
	final void setChildren(HFAEntry[] children) { this.children = children; }

	/**
	 * Gets the path from the root entry to this entry (:-separated list of
	 * entry names).
	 * @return the path of this entry.
	 */
	private String getPath() {
		// The root contributes no name, so paths start with ":". A root child "a" gives ":a" and
		// its child "b" gives ":a:b".
		if (parent == null) {
			return "";
		} else {
			return parent.getPath() + ":" + getName();
		}
	}

	/**
	 * Finds a child entry with the given name.
	 * @param name the name of the child entry.
	 * @return the child entry with that name, or null if none.
	 */
	final HFAEntry findChild(String name) {
		// children stays null until setChildren runs. HFAFile.readEntries gives every entry it
		// reads an array, empty for leaves.
		for (int i = 0; i < children.length; i++) {
			// Matching ignores case; with duplicate names the first child wins.
			if (children[i].getName().equalsIgnoreCase(name)) {
				return (children[i]);
			}
		}

		return (null);
	}

	/**
	 * Finds the child entries with a given type.
	 * @param type the type of entries to find.
	 * @return the child entries with that type.
	 */
	final HFAEntry[] findChildrenByType(String type) {
		ArrayList list = new ArrayList();

		for (int i = 0; i < children.length; i++) {
			if (children[i].getType().equalsIgnoreCase(type)) {
				list.add(children[i]);
			}
		}

		return ((HFAEntry[])list.toArray(new HFAEntry[0]));
	}

	/**
	 * Reads the data object of this entry from a random item input, once.
	 * @param input the random item input.
	 * @return the data object, or null if the entry has no data.
	 */
	final HFAObject readInt(RandomItemInput input) throws Exception {
		// loaded is set before reading, so a failed read is not retried. Later calls then return
		// null.
		if (!loaded) {
			loaded = true;
			long dataOffset = getUnsignedInt("data");
			// dataSize is taken as unsigned 32-bit, so -1 becomes 4294967295. dataOffset is also
			// taken as unsigned 32-bit, so an offset with the high bit set stays positive.
			long dataSize = getUnsignedInt("dataSize");

			// A zero offset or zero size means the entry has no data object, and the result is
			// null.
			if (dataOffset > 0 && dataSize > 0) {
				MIFDictionary dictionary = getFile().getDictionary();
				MIFObjectDefinition definition = dictionary.findDefinition(getString("type"));
				if (definition == null) {
					throw new RuntimeException("HFAEntry : Data object type '" + getType() + "' not found in dictionary");
				}
				data = new HFAObject(getFile(), definition);
				data.readAt(input, dataOffset);
			}
		}
		return data;
	}

	/** Prints some information about this entry and its children. */
	final void dump() {
		Message.print("HFAEntry", "'" + getPath() + "' (" + getType() + ")");
		for (int i = 0; i < children.length; i++) {
			children[i].dump();
		}
	}
}
