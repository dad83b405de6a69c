/*
 * Decodes encoded string bytes into a growable byte buffer of 16-bit chars, low byte first. Input
 * starts as single-byte chars, each written as that byte followed by 0. A byte of -1 switches the
 * rest of the stream to two-byte chars sent most significant byte first, which are swapped as they
 * are copied. A byte pair split across calls is carried over through `halfChar`/`hasHalfChar`.
 * `initByteDecoder` must run before each new string, because it resets `byteOffset` to -1 and
 * clears those mode flags.
 */
package com.borland.dbx.stream;

public class DbxStringDecoder extends DbxCharDecoder
{
    //UTF 16 decoder.
    private int maxByteOffset;
    /**
     * Output bytes; byteOffset indexes the last byte written, not the next free slot.
     */
    private byte[] byteBuffer;
    private int byteCapacity;
    private int byteOffset;

    public void destroy()
    {
        decodeBuf=null;
    }

    public final byte[] extractDecodeByteBuffer()
    {
        byte[] result = byteBuffer;
        byteBuffer=null;
        return result;
    }

    public final int getDecodeByteOff()
    {
        return byteOffset;
    }

    /**
     * Pairs bytes as msb then lsb and writes lsb then msb; for example 0x00 0x41 becomes 0x41
     * 0x00. A lone trailing byte is saved as halfChar and completed by the next call's first byte.
     */
    private boolean decodeWideChars(byte[] b, int off, byte[] newArray, int newOff, int lim)
    {
        int cvt;
        int end = lim-2;
        off--;
        if (hasHalfChar)
        {
            byteOffset = newOff+1;
            if (byteOffset >= byteCapacity)
            {
                byteOffset = newOff;
                return false;
            }
            if (newOff+2 >= byteCapacity)
            {
                growByteBuffer();
                // After growth the output continues in the new internal array, even when newArray
                // was a caller's array.
                newArray = byteBuffer;
            }
            off++;
            newArray[++newOff] = (byte) (b[off] & 0xFF);
            newOff++;
            newArray[newOff] = halfChar;
            hasHalfChar = false;
        }
        while (off < end)
        {
            off++;
            cvt = (b[off] & 0xFF) << 8; // msb First.
            off++;
            cvt |= (b[off] & 0xFF);
            // In null-terminated mode a zero char ends decoding early, leaving byteOffset at the
            // last real byte.
            if (((char) cvt == 0)  && nullTerminated)
            {
                byteOffset = (newOff);
                return true;
            }
            if ((newOff+2) >= byteCapacity)
            {
                growByteBuffer();
                newArray = byteBuffer;
            }
            newOff++;
            newArray[newOff] = (byte) (cvt & 0xFF);    // lsb
            newOff++;
            newArray[newOff] = (byte) (cvt >> 8); // msb
        }
        if (off == end)
        {
            off++;
            halfChar = b[off];
            hasHalfChar = true;
        }

        byteOffset = newOff;
        if ((byteOffset+2) >= byteCapacity)
            growByteBuffer();
        return true;
    }

    public final boolean decodeBytes(byte[] b, int off, int ln)
    {
        int lim = off + ln;
        byte c;
        int newOff = byteOffset;

        // Once the wide marker has been seen, later calls for the same string go straight to pair
        // decoding.
        if (hitChar)
            return decodeWideChars(b, off, byteBuffer, newOff, lim);

        off--;
        while (off < lim-1)
        {
            off++;
            c = b[off];
            if ((c == 0) && (nullTerminated))
            {
                byteOffset = newOff;
                return true;
            }
            if (c == -1)
            {
                hitChar = true;
                off++;
                return decodeWideChars(b, off, byteBuffer, newOff, lim);
            }
            else
            {
                if ((newOff + 2) >= byteCapacity)
                    growByteBuffer();
                byteBuffer[++newOff] = (byte) (c & 0xFF);
                byteBuffer[++newOff] = 0;
            }
        }

        byteOffset = (newOff);
        if ((byteOffset+2) >= byteCapacity)
            growByteBuffer();
        return true;
    }

    /**
     * Writes into the caller's array; if the output outgrows it, growByteBuffer copies to a new
     * array and later bytes land only there.
     */
    public final boolean decodeToWideBytes(byte[] b, int off, byte[] newArray, int ln)
    {
        byteBuffer = newArray;
        byteCapacity = newArray.length;
        initByteDecoder();
        return decodeBytes(b, off, ln);
    }

    public final void initByteDecoder(int minLength)
    {
        byteBuffer = new byte[minLength];
        byteCapacity = minLength;
        initByteDecoder();
    }

    /**
     * Doubles the capacity, or uses 16 from zero; if doubling overflows to a non-positive value,
     * tmp becomes 16, so a capacity of 16 or more is left unchanged.
     */
    private final void growByteBuffer()
    {
        int tmp = (byteCapacity << 1);
        if (tmp < 1)
            tmp = 16;
        if (byteCapacity < tmp)
        {
            byte[] newBytes = new byte[tmp];
            if (byteBuffer != null)
                DbxPlatform.copyByteArray(byteBuffer, 0, newBytes, 0, byteCapacity);
            byteBuffer = newBytes;
            byteCapacity = tmp;
        }
    }

    public final void initByteDecoder()
    {
        // Keeps the largest byteOffset reached by any earlier string before resetting.
        if (byteOffset > maxByteOffset)
            maxByteOffset = byteOffset;

        byteOffset =-1;
        hitChar = false;
        hasHalfChar = false;
        addQuotes = false;
    }

    /**
     * Decodes into the caller's char array, using its length as the limit.
     */
    public final void initWideCharsDecoder(char[] newArray)
    {
        decodeBuf = newArray;
        decodeLength = newArray.length;
        initDecoder();
    }

    public final int getDecodeLength()
    {
        return decodeLength;
    }

}
