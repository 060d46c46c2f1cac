package com.torvibex.toolx.nmea;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.nmea.gps.MessageGPGGA;
import com.torvibex.toolx.nmea.gps.MessageGPGSA;
import com.torvibex.toolx.nmea.gps.PositionFixIndicator;

/**
 * Parse a NMEA text message.
 */
public final class TextMessageParser
{
    /**
     * Parse a sentence message.
     * 
     * @param message Sentence message.
     * @return The message, or null if the message was no recognized or invalid.
     */
    public static I_Message parseSentence(String message)
    {
        // Check message
        if (!TextUtil.isValidSentence(message)) return null;

        // Parse fields
        String body = TextUtil.extractMessageBody(message);
        // Field 0 is the identifier, and the later fields are the comma-separated values between
        // "$" and "*".
        String[] fields = Strings.split(body, ",");
        if (fields.length <= 0) return null;

        // Parse message identifier
        String messageIdentifier = fields[0];
        // GGA layout read here: latitude in field 2, N/S in 3, longitude in 4, E/W in 5, fix
        // indicator in 6, satellites in 7.
        if (messageIdentifier.equals(MessageGPGGA.MESSAGE_ID))
        {
            try
            {
                String latitude = fields[2];
                // Latitude is ddmm.m..., with any number of decimals of minutes; an empty field
                // gives 0.0. Example: "4807.038" gives 48 + 7.038 / 60 = 48.1173.
                double latitudeDegrees = latitude.length() < 4 ?
                    0.0 : Double.parseDouble(latitude.substring(0, 2)) + Double.parseDouble(latitude.substring(2)) / 60.0;
                // Any value other than "N", including an empty field, is treated as south and
                // negates the latitude.
                boolean latitudeNord = fields[3].equals("N");
                String longitude = fields[4];
                // Longitude has three degree digits, dddmm.m... Example: "01131.0000" gives 11 +
                // 31 / 60 = 11.5167.
                double longitudeDegrees = longitude.length() < 5 ?
                    0.0 : Double.parseDouble(longitude.substring(0, 3)) + Double.parseDouble(longitude.substring(3)) / 60.0;
                boolean longitudeEast = fields[5].equals("E");
                PositionFixIndicator positionFixIndicator = PositionFixIndicator.parseFixIdentifier(fields[6]);
                int satellitesUsed = Numbers.getInteger(fields[7], 0);
          return new MessageGPGGA(latitudeDegrees * (latitudeNord ? 1 : -1), longitudeDegrees * (longitudeEast ? 1 : -1),
            positionFixIndicator, satellitesUsed);
            }
            catch (Exception exception)
            {
                // Too few fields or an unparsable number end up here. The error is logged and null
                // is returned.
                Message.printError(TextMessageParser.class.getSimpleName(), exception, "Error while building " + messageIdentifier + " message.");
            }
            return null;
        }
        else if (messageIdentifier.equals(MessageGPGSA.MESSAGE_ID))
        {
            try
            {
                // PDOP is in field 15, with 50.0 passed as the default value.
                float pDOP = Numbers.getFloat(fields[15], 50.0f);
                return new MessageGPGSA(pDOP);
            }
            catch (Exception exception)
            {
                Message.printError(TextMessageParser.class.getSimpleName(), exception, "Error while building " + messageIdentifier + " message.");
            }
            return null;
        }
        else return null;
    }
}
