package com.torvibex.toolx.nmea.gps;

import com.torvibex.toolx.nmea.I_Message;

/**
 * Global Positioning System Fix Data.
 */
public class MessageGPGGA
    implements I_Message
{
    /**
     * Message identifier.
     */
    public static final String MESSAGE_ID = "GPGGA";
    
    /**
     * Latitude.
     */
    private double latitude;
    /**
     * Longitude.
     */
    private double longitude;
    /**
     * Position fix indicator.
     */
    private PositionFixIndicator positionFixIndicator;
    /**
     * Number of satellites being used.
     */
    private int satellitesUsed;
    
    /**
     * Main constructor.
     * 
     * @param latitude Latitude.
     * @param longitude Longitude.
     * @param positionFixIndicator Position fix indicator.
     * @param satellitesUsed Number of satellites being use.
     */
    public MessageGPGGA(double latitude, double longitude, PositionFixIndicator positionFixIndicator, int satellitesUsed)
    {
        // Latitude and longitude are signed decimal degrees, negative for south and west. A
        // coordinate field of unexpected width arrives here as 0.0.
        this.latitude = latitude;
        this.longitude = longitude;
        this.positionFixIndicator = positionFixIndicator;
        this.satellitesUsed = satellitesUsed;
    }

    /**
     * Return the latitude.
     * 
     * @return Latitude.
     */
    public double getLatitude()
    {
        // Positive north, negative south. It is 0.0 when the field had the wrong width.
        return latitude;
    }

    /**
     * Return the longitude.
     * 
     * @return Longitude.
     */
    public double getLongitude()
    {
        // Positive east, negative west. It is 0.0 when the field had the wrong width.
        return longitude;
    }

    /**
     * Return the position fix indicator.
     * 
     * @return Position fix indicator.
     */
    public PositionFixIndicator getPositionFixIndicator()
    {
        return positionFixIndicator;
    }

    /**
     * Return the number of satellites being use.
     * 
     * @return Number of satellites being use.
     */
    public int getSatellitesUsed()
    {
        return satellitesUsed;
    }
}
