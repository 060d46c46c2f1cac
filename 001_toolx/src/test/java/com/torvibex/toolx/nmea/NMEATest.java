package com.torvibex.toolx.nmea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.tool.start.Start;
import com.torvibex.toolx.nmea.gps.MessageGPGGA;
import com.torvibex.toolx.nmea.gps.MessageGPGSA;
import com.torvibex.toolx.nmea.gps.PositionFixIndicator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NMEA sentences read from a stream and parsed to their fields. */
class NMEATest {
    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    @Test
    void readsAStreamOfSentences() throws Exception {
        String stream = TextUtil.buildSentence("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")
            + "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n"
            + "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n"
            + TextUtil.buildSentence("GPGGA,000001,3345.12345,S,15112.5000,W,2,11,1.0,10.0,M,0.0,M,,");
        TextMessageReader reader = new TextMessageReader(new ByteArrayInputStream(stream.getBytes(StandardCharsets.US_ASCII)));
        // The unsupported RMC is skipped.
        reader.readFully();
        I_Message[] messages = reader.getAndClearMessages();
        assertEquals(3, messages.length);
        MessageGPGGA gga = (MessageGPGGA) messages[0];
        assertEquals(48.1173, gga.getLatitude(), 1e-4);
        assertEquals(11.5167, gga.getLongitude(), 1e-4);
        assertEquals(8, gga.getSatellitesUsed());
        assertEquals(2.5f, ((MessageGPGSA) messages[1]).getPDop());
        MessageGPGGA south = (MessageGPGGA) messages[2];
        assertEquals(-33.7520575, south.getLatitude(), 1e-7);
        assertEquals(-151.208333, south.getLongitude(), 1e-6);
        assertEquals(11, south.getSatellitesUsed());
        assertEquals(PositionFixIndicator.parseFixIdentifier("2"), south.getPositionFixIndicator());
    }

    @Test
    void skipsBrokenSentences() throws Exception {
        String stream = "$GPRMC,123519\r$GPGSA,A,3\n" + TextUtil.buildSentence("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
        TextMessageReader reader = new TextMessageReader(new ByteArrayInputStream(stream.getBytes(StandardCharsets.US_ASCII)));
        reader.readFully();
        assertEquals(1, reader.getAndClearMessages().length);
    }

    @Test
    void rejectsAWrongChecksum() {
        assertNull(TextMessageParser.parseSentence("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*38"));
    }
}
