/*
 * Holds the value strings parsed for one 'e' dictionary item.
 */
package com.torvibex.toolx.image.ext.erdas;

final class MIFEnumData {
    private String[] values;

    MIFEnumData(final String[] values){
        this.values = values;
    }
}
