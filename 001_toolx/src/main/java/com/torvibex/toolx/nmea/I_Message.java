package com.torvibex.toolx.nmea;

/**
 * NMEA message.
 */
public interface I_Message
{
}
