package com.torvibex.toolx.htmltemplate;

import java.util.ArrayList;

/**
 * This class represents a list of blocks.
 * @see com.torvibex.toolx.htmltemplate.BlockNotFoundException
 */
public class HTMLBlockList
{

    /**
     * Holds String and HTMLBlock items only, never null, since both add methods reject null.
     */
    private ArrayList<Object> items;

    /**
     * Constructs an empty <code>HTMLBlockList</code> object.
     */
    public HTMLBlockList()
    {
        items = new ArrayList<Object>();
    }

    /**
     * Adds String block at the end of the list.
     * @param block the String block to be added.
     */
    public void add(String block)
    {
        this.addBlock(block);
    }

    /**
     * Adds <code>HTMLBlock</code> at the end of the list.
     * @param block the <code>HTMLBlock</code> to add.
     */
    public void add(HTMLBlock block)
    {
        this.addBlock(block);
    }

    /**
     * Adds String  block at the end of the
     * list.
     * @param block the String  block to be added.
     */
    public void addBlock(String block)
    {
        if (block == null)
        {
            throw new IllegalArgumentException("The block argument cannot be null!");
        }
        items.add(block);
    }

    /**
     * Adds <code>HTMLBlock</code> at the end of the list.
     *
     * @param block the <code>HTMLBlock</code> to add.
     */
    public void addBlock(HTMLBlock block)
    {
        if (block == null)
        {
            throw new IllegalArgumentException("The block argument cannot be null!");
        }
        items.add(block);
    }

    /**
     * Returns an block of this list.
     * @param index index of block to return.
     * @return the block at the specified position in this list.
     */
    public Object get(int index)
    {
        // Returns the stored object itself, so an HTMLBlock taken from here can still be edited
        // and the change shows up in toString.
        return items.get(index);
    }

    /**
     * Returns a {@code String} object that represents this <code>HTMLBlockList</code>.
     *
     * @return a {@code String} object that represents this <code>HTMLBlockList</code>.
     */
    public String toString()
    {
        StringBuffer newblock = new StringBuffer();
        // Items are joined in insertion order with no separator, each using its text at this
        // moment; an empty list yields "".
        for (int i = 0; i < items.size(); i++)
        {
            newblock.append(items.get(i).toString());
        }
        return newblock.toString();
    }

    /**
     * Returns the number of elements in this list.
     * @return the number of elements in this list.
     */
    public int size()
    {
        return items.size();
    }

    /**
     * Removes all of the elements from this list.
     */
    public void clear()
    {
        items.clear();
    }
}
