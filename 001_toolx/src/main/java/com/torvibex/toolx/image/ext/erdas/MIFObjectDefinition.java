/*
 * Pairs a dictionary object name with its item definitions, kept in the order they were parsed.
 */
package com.torvibex.toolx.image.ext.erdas;

// Definition class
final class MIFObjectDefinition {
    private String name;
    private MIFItemDefinition[] items;

    MIFObjectDefinition(final String name,final MIFItemDefinition[] items){
        this.name = name; this.items = items;
    }

    final String getName(){ return name; }
    final MIFItemDefinition[] getItems(){ return items; }
}
