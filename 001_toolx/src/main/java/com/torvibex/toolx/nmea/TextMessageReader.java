package com.torvibex.toolx.nmea;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Read text messages.
 */
public final class TextMessageReader
{
    /**
     * Reader.
     */
    private final InputStreamReader reader;
    /**
     * Buffer.
     */
    private StringBuffer buffer;
    /**
     * Mesages.
     */
    private List<I_Message> messages;
  
    /**
     * Main constructor.
     * 
     * @param inputStream InputStream.
     */
    public TextMessageReader(InputStream inputStream)
    {
        // With no charset given, bytes are decoded using the platform default charset.
        reader = new InputStreamReader(inputStream);
        buffer = new StringBuffer();
        messages = new ArrayList<I_Message>();
    }
    
    /**
     * Read fully the contents.
     * 
     * @throws IOException If an I/O error occurs.
     */
    public final void readFully() throws IOException
    {
        // Read into buffer
        char[] characters = new char[20];
        // Only reads what is ready without blocking. A sentence cut off mid-way stays in the
        // buffer until a later call completes it.
        while (reader.ready())
        {
            int read = reader.read(characters, 0, characters.length);
            if (read != -1) buffer.append(characters, 0, read);
        }
        
        // Read messages
        boolean sentence;
        do
        {
            sentence = false;
            int start = buffer.indexOf("$");
            if (start != -1)
            {
                int endA = buffer.indexOf("\r", start);
                int endB = buffer.indexOf("\n", start);
                // A sentence is taken only when "\n" directly follows the first "\r". A lone
                // "\n", or a "\r" followed by another character, ends a broken sentence, which
                // is dropped. Otherwise the loop ends and the buffer is left as it is.
                if (endB - endA == 1)
                {
                    String sentenceMessage = buffer.substring(start, endA);
                    I_Message message = TextMessageParser.parseSentence(sentenceMessage);
                    // Deletes everything before the "\n", including any bytes before "$". The
                    // leftover "\n" is skipped by the next "$" search.
                    buffer.delete(0, endB);
                    // A sentence that gives null (unsupported or invalid) is skipped.
                    if (message != null) messages.add(message);
                    sentence = true;
                }
                else if (endB != -1 || (endA != -1 && endA + 1 < buffer.length()))
                {
                    buffer.delete(0, (endB == -1 || (endA != -1 && endA < endB) ? endA : endB) + 1);
                    sentence = true;
                }
            }
        } while (sentence);
    }

    /**
     * Clear the contents.
     */
    public final void clear()
    {
        buffer.delete(0, buffer.length());
        messages.clear();
    }
    
    /**
     * Return the number of messages.
     * 
     * @return Number of messages.
     */
    public final int peekMessages()
    {
        return messages.size();
    }
    
    /**
     * Return messages.
     * 
     * @return Messages.
     */
    public final I_Message[] getAndClearMessages()
    {
        // Create array to return
        I_Message[] result = messages.toArray(new I_Message[0]);
        // Cleared after copying, so each message is returned only once.
        messages.clear();
        
        // Return data
        return result;
    }
}
