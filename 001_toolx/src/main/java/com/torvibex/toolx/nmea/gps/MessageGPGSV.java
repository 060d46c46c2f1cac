package com.torvibex.toolx.nmea.gps;

import com.torvibex.toolx.nmea.I_Message;

/**
 * GPS Satellites in view.
 */
public class MessageGPGSV
    implements I_Message
{
    /**
     * Message identifier.
     */
    public static final String MESSAGE_ID = "GPGSV";
}
