package com.torvibex.toolx.nmea.gps;

import com.torvibex.toolx.nmea.I_Message;

/**
 * Geographic Position - Latitude/Longitude.
 */
public class MessageGPGLL
    implements I_Message
{
    /**
     * Message identifier.
     */
    public static final String MESSAGE_ID = "GPGLL";
}
