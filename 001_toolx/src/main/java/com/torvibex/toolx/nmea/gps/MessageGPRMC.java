package com.torvibex.toolx.nmea.gps;

import com.torvibex.toolx.nmea.I_Message;

/**
 * Recommander minimum specific GPS/Transit data.
 */
public class MessageGPRMC
    implements I_Message
{
    /**
     * Message identifier.
     */
    public static final String MESSAGE_ID = "GPRMC";
}
