package com.torvibex.toolx.nmea.gps;

import com.torvibex.toolx.nmea.I_Message;

/**
 * GPS DOP and active satellites.
 */
public class MessageGPGSA
    implements I_Message
{
    /**
     * Message identifier.
     */
    public static final String MESSAGE_ID = "GPGSA";
    /**
     * Position Dilution of Precision value.
     */
    private float pDop;
    
    /**
     * Main constructor.
     * 
     * @param pDop PDOP.
     */
    public MessageGPGSA(float pDop)
    {
        // Value taken from field 15 of a GSA sentence by the parser.
        this.pDop = pDop;
    }
    
    /**
     * Return the PDOP.
     * 
     * @return PDOP.
     */
    public float getPDop()
    {
        return pDop;
    }
}
