/*
 * Reads one column of values from a packed native-endian byte buffer and hands them out one at a
 * time as a ColumnSource. The constructor checks a magic int and reads the element count and
 * value-area size. It then slices the rest into one null-flag byte per element, followed by the
 * value area. Each get call reads the value area only when the current flag is not null, then
 * advances the shared element index.
 */
package com.elverel.jdbc;

import com.elverel.util.TabLogging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinaryColumnBuffer implements ColumnSource
{
    ByteBuffer                    buffer;
    ByteBuffer                    valueBuffer;
    ByteBuffer                    isNullBuffer;
    int                           sizeValueBuffer;
    int                           numElements;
    /**
     * Element index shared by all getters and getNull; the value area keeps its own separate read
     * position.
     */
    int                           nullIndex = 0;

    private static final    int     MAGIC     = 0x74626C6F;
    private static final    byte    IS_NULL   = 1;

    private static final    Logger  LOGGER    = TabLogging.getLogger(BinaryColumnBuffer.class.getName());
    private static final Charset    encoding  = Charset.forName("UTF-16LE");

    BinaryColumnBuffer (ByteBuffer buffer) throws Exception
    {
        final ByteOrder nativeOrder = ByteOrder.nativeOrder();
        this.buffer = buffer;
        this.buffer.order(nativeOrder);
        if (this.buffer.getInt() != MAGIC)
            throw new Exception("Invalid binary format.");

        numElements = this.buffer.getInt();
        sizeValueBuffer = this.buffer.getInt();

        if (LOGGER.isLoggable(Level.FINEST))
        {
            String message = String.format("Binding buffer with %d elements and a value buffer size of %d bytes.", numElements, sizeValueBuffer);
            LOGGER.fine(message);
        }

        // Example: reading the header from offset 0 leaves position 12; with 3 elements the flags
        // occupy offsets 12 to 14 and values start at 15.
        int isNullEndOffset = this.buffer.position() + numElements;
        this.buffer.limit (isNullEndOffset);
        isNullBuffer = this.buffer.slice();

        // Create buffer to hold actual values
        int valueStartOffset = this.buffer.limit();
        int valueEndOffset = valueStartOffset + sizeValueBuffer;
        this.buffer.position(valueStartOffset);
        this.buffer.limit(valueEndOffset);
        // Slices start in big-endian order regardless of the source buffer, which is why the order
        // is set again below.
        valueBuffer = this.buffer.slice();

        // Make all these buffer use the same endianness as the buffer we passed in.
        valueBuffer.order(nativeOrder);
        isNullBuffer.order(nativeOrder);
    }

    public ByteBuffer getBuffer()
    {
      return buffer;
    }

    /**
     * Needs both value bytes left and fewer than numElements elements consumed, so it turns false
     * once the value area is used up, even if null elements remain.
     */
    @Override
    public boolean hasNext ()
    {
        // Use the valueBuffer as the base case.
        return valueBuffer.position() < valueBuffer.limit() && nullIndex < numElements;
    }

    @Override
    public boolean isNextNull ()
    {
        // Absolute read, so peeking moves no position; any flag other than 1 means non-null.
        byte isNull = isNullBuffer.get(nullIndex);
        return isNull == IS_NULL;
    }

    @Override
    public byte getByte ()
    {
        byte result = 0;

        if (!isNextNull())
            result = valueBuffer.get();

        ++nullIndex;
        return result;
    }

    @Override
    public short getShort ()
    {
        short result = 0;

        if (!isNextNull())
            result = valueBuffer.getShort();

        ++nullIndex;
        return result;
    }

    @Override
    public int getInt ()
    {
        // Example: flags {0,1,0} over three calls read 4 bytes, return 0 without reading, then
        // read 4 more, so the value area holds 8 bytes.
        int result = 0;

        if (!isNextNull())
            result = valueBuffer.getInt();

        ++nullIndex;
        return result;
    }

    @Override
    public long getLong ()
    {
        long result = 0;

        if (!isNextNull())
            result = valueBuffer.getLong();

        ++nullIndex;
        return result;
    }

    @Override
    public float getFloat ()
    {
        float result = 0.0F;

        if (!isNextNull())
            result = valueBuffer.getFloat();

        ++nullIndex;
        return result;
    }

    @Override
    public double getDouble ()
    {
        double result = 0.0;

        if (!isNextNull())
            result = valueBuffer.getDouble();

        ++nullIndex;
        return result;
    }

    @Override
    public char getChar ()
    {
        char result = 0;

        if (!isNextNull())
            result = valueBuffer.getChar();

        ++nullIndex;
        return result;
    }

    @Override
    public String getString ()
    {
        String result = null;
        if (!isNextNull())
        {
            // Strings are stored as an int byte count followed by that many UTF-16LE bytes, so
            // "ab" takes 4 + 4 bytes.
            int numBytes = valueBuffer.getInt();
            byte [] bytes = new byte[numBytes];
            valueBuffer.get(bytes, 0, numBytes);
            result = new String(bytes, encoding);
        }

        ++nullIndex;
        return result;
    }

    @Override
    public void getNull() throws Exception
    {
        ++nullIndex;
    }
}
