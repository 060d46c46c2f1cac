package com.torvibex.tool.setting;

/**
 * Replacement of placeholders such as {@code <TileX>} in templates.
 */
public final class MetaMappings {
    private MetaMappings() {
    }

    /**
     * Replace every occurrence of the placeholder in the text by the value.
     */
    public static String replace(String text, String placeholder, String value) {
        return text.replace(placeholder, value);
    }
}
