package com.torvibex.toolx.nmea;

import com.torvibex.tool.Strings;

/**
 * Text utility methods.
 */
public final class TextUtil
{
    
    /**
     * Calculate the checksum for a NMEA message.
     *      
     * @param message NMEA message.
     * @return Checksum text.
     */
    public static String calculateChecksum(String message)
    {
        // Return message body
        if (message.indexOf("$") != -1) message = message.substring(message.indexOf("$") + 1);
        // "$" is stripped before "*" is searched for. Only the characters between the two take
        // part in the checksum.
        if (message.indexOf("*") != -1) message = message.substring(0, message.indexOf("*"));
        
        // Calculate checksum
        int checksum = 0;
        for (int i = 0; i < message.length(); i++)
        {
            // XOR of all body characters. Example: "AB" is 0x41 ^ 0x42 = 0x03, shown as "03".
            // ASCII input always stays within two hex digits.
            checksum ^= message.charAt(i);
        }
        String checksumText = Integer.toHexString(checksum);
        // Single-digit values are widened to two characters with '0'. Upper case matches the form
        // buildSentence writes.
        if (checksumText.length() < 2) checksumText = Strings.pad(checksumText, 2, '0');
        checksumText = checksumText.toUpperCase();
        return checksumText;
    }
    
    /**
     * Return the checksum for a NMEA message.
     *      
     * @param message NMEA message.
     * @return Checksum text.
     */
    public static String extractChecksum(String message)
    {
        String messageBody = message;
        // This is the text after "*", cut at "\r". Without "*" the whole message is returned and
        // will not match a computed checksum.
        if (messageBody.indexOf("*") != -1) messageBody = messageBody.substring(messageBody.indexOf("*") + 1);
        if (messageBody.indexOf("\r") != -1) messageBody = messageBody.substring(0, messageBody.indexOf("\r"));
        return messageBody;
    }
    
    /**
     * Return the body of a NMEA message.
     *      
     * @param message NMEA message.
     * @return Body of the NMEA message.
     */
    public static String extractMessageBody(String message)
    {
        // Message has the following format:
        // $[message]*[checksum]\r\n
        // Body is then:
        // [message]
        String messageBody = message;
        if (messageBody.indexOf("$") != -1) messageBody = messageBody.substring(messageBody.indexOf("$") + 1);
        if (messageBody.indexOf("*") != -1) messageBody = messageBody.substring(0, messageBody.indexOf("*"));
        return messageBody;
    }
    
    /**
     * Check if a NMEA message is valid.
     *      
     * @param message NMEA message.
     * @return True if the messages is a valid NMEA message.
     */
    public static boolean isValidSentence(String message)
    {
        // Check size of the message
        // A sentence message can't be over 82 characters long including the $ starting
        // character, the * checksum indicator, the 2 checksum characters and the carriage
        // return and line feed characters.
        // So a message must be lesser or equal than 78 characters long.
        if (message.length() > 82) return false;
        // Framing characters are removed first, so this limit applies to the body alone.
        String messageBody = extractMessageBody(message);
        if (messageBody.length() > 78) return false;
        
        // Check checksum
        String messageChecksum = calculateChecksum(message);
        String extractedChecksum = extractChecksum(message);
        // Case is ignored, so lowercase hex checksums are accepted.
        return messageChecksum.equalsIgnoreCase(extractedChecksum);
    }
    
    /**
     * Build a complete sentence from a message.
     * 
     * @param message Message to build the sentence from.
     * @return Setence corresponding to the message.
     */
    public static String buildSentence(String message)
    {
        // Return message body
        if (message.indexOf("$") != -1) message = message.substring(message.indexOf("$") + 1);
        // Existing framing is removed, so passing a complete sentence rebuilds it with a fresh
        // checksum.
        if (message.indexOf("*") != -1) message = message.substring(0, message.indexOf("*"));
        
        // Check message size
        if (message.length() > 78)
        {
            // Same body limit that isValidSentence applies.
            throw new RuntimeException("Supplied message is too long.");
        }
        
        // Build message
        StringBuffer builder = new StringBuffer();
        builder.append("$");
        builder.append(message);
        builder.append("*");
        // Example: "GPGSA,A" becomes "$GPGSA,A*" followed by its two-digit checksum and "\r\n".
        builder.append(calculateChecksum(message));
        builder.append("\r\n");
        return builder.toString();
    }
}
