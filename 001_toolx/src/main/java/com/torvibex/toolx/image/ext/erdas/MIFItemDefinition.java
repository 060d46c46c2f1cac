/*
 * Stores one parsed dictionary item: its scan path as offset, an optional modifier, a
 * one-character type, enum values for type 'e', and for type 'o' the object definition it refers
 * to.
 */
package com.torvibex.toolx.image.ext.erdas;

// Basic item definition
final class MIFItemDefinition {
    /**
     * As MIFDictionary fills them, name holds the item's whole source text, and referenceName
     * holds the item name parsed from that text.
     */
    private String name,modifier,itemType,referenceName;
    private int offset;
    private MIFEnumData enumData;
    private MIFObjectDefinition objectDefinition;

    MIFItemDefinition(final String name,final int offset,final String modifier,
                      final String itemType,final MIFEnumData enumData,
                      final String referenceName,final MIFObjectDefinition objectDefinition){
        this.name = name; this.offset = offset; this.modifier = modifier;
        this.itemType = itemType; this.enumData = enumData;
        this.referenceName = referenceName; this.objectDefinition = objectDefinition;
    }

    final String getName(){ return name; }
    final int getOffset(){ return offset; }
    final String getModifier(){ return modifier; }
    final String getItemType(){ return itemType; }
    final String getReferenceName(){ return referenceName; }
    final MIFObjectDefinition getObjectDefinition(){ return objectDefinition; }
}
