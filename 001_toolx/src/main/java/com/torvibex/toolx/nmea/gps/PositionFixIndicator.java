package com.torvibex.toolx.nmea.gps;

import com.torvibex.tool.Numbers;

/**
 * Position fix indicator.
 */
public enum PositionFixIndicator
{
    /**
     * Fix not available or invalid.
     */
    FIX_NOT_AVAILABLE_OR_INVALID(0),
    /**
     * GPS SPS Mode, fix valid.
     */
    GPS_SPSMODE_FIX_VALID(1),
    /**
     * Differential GPS, SPS Mode, fix valid. 
     */
    DIFFERENTIAL_GPS_SPSMODE_FIX_VALID(2),
    /**
     * Dead reckoning mode, fix valid.
     */
    DEAD_RECKONING_MODE_FIX_VALID(6),
    /**
     * Not supported.
     */
    NOT_SUPPORTED(-1);
    
    /**
     * Identifier.
     */
    private int code;
    
    /**
     * Main constructor.
     * 
     * @param code Identifier.
     */
    private PositionFixIndicator(int code)
    {
        this.code = code;
    }
    
    /**
     * Parse an itendifer.
     * 
     * @param identifier Itendifer.
     * @return Fix indicator.
     */
    public static PositionFixIndicator parseFixIdentifier(String identifier)
    {
        // An unparsable identifier maps to -1, which is NOT_SUPPORTED's own code.
        int code = Numbers.getInteger(identifier, -1);
        for (PositionFixIndicator positionFixIndicator : values())
        {
            // Codes are unique, so the first match is the only one. Codes 3, 4, 5 and any others
            // fall through.
            if (positionFixIndicator.code == code) return positionFixIndicator;
        }
        // Every code not listed above, including an empty field, ends up here.
        return NOT_SUPPORTED;
    }
}
