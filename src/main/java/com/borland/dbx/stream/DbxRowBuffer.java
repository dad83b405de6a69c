/*
 * Packs a row set's field values into a byte buffer and reads them back in order, using one shared
 * cursor `off` and `currentOrdinal`. On the write side, each `write*` method emits a header byte
 * (and length bytes for strings and bytes) followed by the payload, growing `buf` when needed. On
 * the read side, `readDataBytes` or `setReadSize` fills and rewinds the buffer. Field reads then
 * consume headers and advance the ordinal, and `nextRow`/`goToRow`/`goToField` move between rows
 * by recording where each row starts. A string or blob too long to be inline is read through a
 * `DbxRowBlobStreamReader`, which fetches remaining chunks from the peer using this buffer's
 * stream writer, reader, handle and client flag.
 */
package com.borland.dbx.stream;

public class DbxRowBuffer extends DbxBinaryStream
{
    private int    readSize;
    private int    lastRow;
    /**
     * Start offset of each row seen so far, indexed by rowIndex; entry 0 stays 0, matching off
     * after setReadSize.
     */
    private int[]  rowOffsets;
    /**
     * Advances with every row moved to and is never reset here; it is handed to blob readers to
     * identify the row.
     */
    private long    rowNumber;
    private int    rowIndex;
    private int    columnCount;
    private DbxStringDecoder decoder;
    private DbxErrorHandler errorHandler;
    private DbxStringEncoder encoder;
    private byte[] chunkBuffer;
    private DbxRowBlobStreamReader blobReader;
    private DbxJSonStreamWriter streamWriter;
    private DbxJSonStreamReader streamReader;
    /**
     * Incremented for each blob reader initialized, so each gets a distinct id.
     */
    private int    blobCounter;
    private int    handle;
    private boolean  client;
    /**
     * Largest number of encoded bytes a string or byte field keeps inline; longer content is
     * marked as overflowing.
     */
    private int      maxInline;
    private boolean  parameterBuffer;

    public void setParameterBuffer(boolean newValue)
    {
        parameterBuffer = newValue;
    }

    public boolean isParameterBuffer()
    {
        return parameterBuffer;
    }

    public final DbxStringDecoder getDecoder()
    {
        return decoder;
    }

    public int getMaxInline()
    {
        return maxInline;
    }

    public DbxStringEncoder getEncoder()
    {
        return encoder;
    }

    public DbxRowBuffer()
    {
        rowOffsets = new int[16];
        maxInline = 1024;
        decoder = new DbxStringDecoder();
        encoder = new DbxStringEncoder();
    }

    public void destroy()
    {

    }

    public void setDbxStreamWriter(DbxJSonStreamWriter value)
    {
        streamWriter = value;
    }

    public void setDbxStreamReader(DbxJSonStreamReader value)
    {
        streamReader = value;
    }

    public final void setHandle(int newValue)
    {
        handle = newValue;
    }

    /**
     * Creates one shared reader on first use and copies client, handle, reader and writer into it
     * only then; later calls just re-initialize it for the field at off.
     */
    private final DbxRowBlobStreamReader getBlobReader()
    {
        if (blobReader == null)
        {
            blobReader = new DbxRowBlobStreamReader();
            blobReader.setClient(client);
            blobReader.setHandle(handle);
            blobReader.setStreamReader(streamReader);
            blobReader.setStreamWriter(streamWriter);
        }
        initBlobReader(blobReader);
        return blobReader;
    }

    /**
     * Unlike getBlobReader, returns a new reader each time, so it does not share chunk state with
     * the shared one.
     */
    public final DbxStreamReader readBlobStreamReader()
    {
        DbxRowBlobStreamReader rdr = new DbxRowBlobStreamReader();
        rdr.setClient(client);
        rdr.setHandle(handle);
        rdr.setStreamReader(streamReader);
        rdr.setStreamWriter(streamWriter);
        initBlobReader(rdr);
        return rdr;
    }

    /**
     * Reads a length, ensures buffer room, skips the separator and rewinds the cursor through
     * setReadSize before copying that many payload bytes.
     */
    public void readDataBytes()
    {
        int ln = streamReader.readInt();
        setMinBufferSize(ln);
        streamReader.nextValueSeparator();
        setReadSize(ln);
        streamReader.readDataBytes(getBuffer(), 0, ln);
    }

    /**
     * The ordinal is set before readReaderBlobSize advances currentOrdinal, so the reader gets the
     * field's own ordinal. The capacity is at least 1024: a size of 300 gives 1024, and 5000 gives
     * 5000. For an inline value, the bytes are copied into the reader and off moves past them.
     */
    private final void initBlobReader(DbxRowBlobStreamReader rdr)
    {
        rdr.setRow(rowNumber);
        rdr.setOrdinal(currentOrdinal);
        rdr.setId(++blobCounter);
        rdr.setParameterBuffer(parameterBuffer);
        boolean streamed = isBlobHeader();
        int size = readReaderBlobSize();
        int minCapacity = 1024;
        if (minCapacity < size)
            minCapacity = size;
        rdr.init(streamed, size, minCapacity);
        if (!streamed)
        {
            rdr.store(buf, off, size);
            this.off += size;
        }
    }

    public void setClient(boolean newValue)
    {
        client = newValue;
    }

    public final void setColumnCount(int newValue)
    {
        columnCount = newValue;
    }

    public final int getReadSize()
    {
        return readSize;
    }

    /**
     * Rewinds reading to the start of a freshly filled buffer and forgets recorded rows beyond the
     * first.
     */
    public final void setReadSize(int newValue)
    {
        readSize = newValue;
        currentOrdinal=0;
        rowIndex = 0;
        off = 0;
        lastRow = 0;
    }

    public final int getoffset()
    {
        return off;
    }

    public final byte[] getbuf()
    {
        return buf;
    }

    public final void cancel()
    {
        off = 0;
    }

    public final void post()
    {
        off = 0;
    }

    /**
     * Meant for use after writeString returns false: returns the encoded bytes past the first
     * maxInline, which were not copied into buf.
     */
    public final byte[] getOverflowStringBytes()
    {
        byte[] b = new byte[encoder.getEncodeOff() - maxInline];
        DbxPlatform.copyByteArray(encoder.getEncodeBuf(), maxInline, b, 0, encoder.getEncodeOff() - maxInline);
        return b;
    }

    /**
     * Returns true when the whole string fits inline. The header takes 1 byte when the char count
     * is at most 31, otherwise 3 bytes. For example, 20 chars that encode to 40 bytes start at
     * off+1, so the content is moved 2 bytes up to make room for a 3-byte header.
     */
    public final boolean writeString(String value)
    {
        //      That's all the space that could be needed.
        int stringLn = value.length();
        if (off + maxInline + 14 > bufLength)
            growbuf(14 + maxInline);
        boolean inline;
        int cvtPos;
        if (stringLn <= 31)
            cvtPos = off+1;
        else
            cvtPos= off+3;

        // encode returns true when the output exceeds maxInline, hence the negation.
        inline = ! encoder.encode(value, buf, cvtPos, maxInline, false);
        int lim = encoder.getEncodeOff();
        int newLn = lim-cvtPos;

        if (inline)
        {
            if ((newLn > 31) && (cvtPos == off + 1))
            {
                DbxPlatform.copyByteArray(buf, cvtPos, buf, cvtPos + 2, newLn);
                lim+=2;
            }
            DbxFieldPacker.packStringHeader(buf, off, newLn);
            off = lim;
        }
        else
        {
            DbxPlatform.copyByteArray(encoder.getEncodeBuf(), 0, buf, cvtPos, maxInline); // Inline part.

            int headerPos = off;
            off = DbxFieldPacker.packStringHeader(buf, off, maxInline);
            buf[headerPos] |= 64; // Overflow bit.
            off += maxInline;
        }
        return inline;
    }

     public final void writeBcd(byte[] b, int off, int ln)
    {
    }

    public final byte[] getBcdBuffer()
    {
        return bigDecimalBuffer;
    }

    /**
     * Reserves a header byte first, then sets it to 32 plus the payload length, so a nonzero
     * fraction adds 4 to that count.
     */
    public final void writeTimestamp(long val, int fraction)
    {
        if (off + 14 > bufLength)
            growbuf(14);
        int headerPos = off++;
        writeInt64(val);
        if (fraction != 0)
        {
            DbxFieldPacker.packInt(buf, off, fraction);
            off += 4;
        }
        buf[headerPos] = (byte) (32 + (off-headerPos-1));
    }

    public final void writeSingle(float value)
    {
        if (off + 5 > bufLength)
            growbuf(5);
        off += DbxFieldPacker.packFloat(buf, off, value, false);
    }

    public final void writeDouble(double value)
    {
        if (off + 9 > bufLength)
            growbuf(9);
        off += DbxFieldPacker.packDouble(buf, off, value, false);
    }

    public final void writeInt64(long value)
    {
        if (off + 9 > bufLength)
            growbuf(9);
        off += DbxFieldPacker.packAsciiLong(buf, off, value, true);
    }

    /**
     * Copies up to maxInline bytes from the reader after a 3-byte header: 16 when the reader is at
     * its end, or 80 (16 plus the overflow bit 64) when more remains, followed by the length
     * big-endian in two bytes. An empty read writes the single byte 32.
     */
    public int writeBytes(DbxStreamReader rdr)
    {
        if (off + maxInline > bufLength)
            growbuf(maxInline);
        int ln = rdr.read(buf, off + 3, maxInline);
        if (ln < 1)
            buf[off++] = 32;
        else
        {
            if (rdr.eos())
                buf[off] = 16;
            else
                buf[off] = 80;
            buf[off+1] = (byte) ((ln >> 8) & 0xFF );
            buf[off+2] = (byte) (ln & 0xFF );
            off += 3 + ln;
        }
        return ln;
    }

    public final void writeNull()
    {
        if (off + 1 > bufLength)
            growbuf(1);
        // Sets both top bits, which is what readNull tests for, and bit 128 is what isNull tests.
        buf[off++] = (byte) 192;
    }

    public final void writeInt32(int value)
    {
        if (off + 5 > bufLength)
            growbuf(5);
        off += DbxFieldPacker.packAsciiInt(buf, off, value, true);
    }

    public final void writeShort(short value)
    {
        if (off + 3 > bufLength)
            growbuf(3);
        off += DbxFieldPacker.packAsciiShort(buf, off, value, true);
    }

    public final void writeByte(byte value)
    {
        writeShort(value);
    }

    public final void writeBoolean(boolean value)
    {
        if (off >= bufLength)
            growbuf(1);

        if (value)
            buf[off++] = (byte) 96 ;
        else
            buf[off++] = (byte) 32 ;
    }

    /**
     * byteOffset is the index of the last written byte, starting at -1, so adding 1 gives the byte
     * count.
     */
    public final int getStringBytesLength()
    {
        return decoder.getDecodeByteOff() + 1;
    }

    /**
     * The blob path decodes chunks until eos; the inline path decodes stringLn bytes. Both size
     * the output at two bytes per input byte plus room, then hand over the decoder's array.
     */
    public final byte[] readStringBytes()
    {
        if (isBlobHeader())
        {
            int blobLength = readReaderBlobSize();
            DbxRowBlobStreamReader rdr = getBlobReader();
            if (chunkBuffer == null)
                chunkBuffer = new byte[256];
            decoder.initByteDecoder((blobLength + 1) * 2);
            int bytesRead;
            while (!rdr.eos())
            {
                bytesRead = rdr.read(chunkBuffer, 0, chunkBuffer.length);
                decoder.decodeBytes(chunkBuffer, 0, bytesRead);
            }
            off += blobLength;
        }
        else
        {
            int stringLn = readEncodedStringLength();
            decoder.initByteDecoder(2 * (stringLn + 1));
            decoder.decodeBytes(buf, off, stringLn);
            currentOrdinal++;
            off += stringLn;
        }
        return decoder.extractDecodeByteBuffer();
    }

    /**
     * Inside this method, off is the caller's start index in b, and the row cursor is this.off.
     * Two zero bytes are written after the decoded text as a terminator.
     */
    public final int readStringBytes(byte[] b, int off)
    {
        int size = 0;
        if (isBlobHeader())
        {
            DbxRowBlobStreamReader rdr = getBlobReader();
            if (chunkBuffer == null)
                chunkBuffer = new byte[256];
            if (!rdr.eos())
            {
                int bytesRead = rdr.read(chunkBuffer, 0, chunkBuffer.length);
                decoder.decodeToWideBytes(chunkBuffer, 0, b, bytesRead);

                while (!rdr.eos())
                {
                    bytesRead = rdr.read(chunkBuffer, 0, chunkBuffer.length);
                    decoder.decodeBytes(chunkBuffer, 0, bytesRead);
                }
            }
        }
        else
        {
            currentOrdinal++;
            int stringLn = readEncodedStringLength();
            decoder.decodeToWideBytes(buf, this.off, b, stringLn);
            this.off += stringLn;
        }
        size = decoder.getDecodeByteOff()-off+1;
        b[size]=0;
        b[size+1]=0;
        return size+1;
    }

    /**
     * An inline or final segment is decoded straight from buf. Otherwise the text is streamed
     * chunk by chunk through the shared reader when the field has a blob header, or through a
     * fresh reader when it does not.
     */
    public final String readString()
    {
        DbxStreamReader rdr;
        decoder.initDecoder();
        if (isLastParameterBlobSegment())
        {
            int stringLn = readEncodedStringLength();
            decoder.decode(buf, off, stringLn);
            this.currentOrdinal++;
            this.off += stringLn;
        }
        else
        {
            if (isBlobHeader())
                rdr = getBlobReader();
            else
                rdr = readBlobStreamReader();
            if (chunkBuffer == null)
                chunkBuffer = new byte[256];
            int bytesRead;
            while (!rdr.eos())
            {
                bytesRead = rdr.read(chunkBuffer, 0, chunkBuffer.length);
                decoder.decode(chunkBuffer, 0, bytesRead);
            }
        }
        return DbxPlatform.charsToString(decoder.getDecodeBuf(), decoder.getDecodeOff() + 1);
    }

    /**
     * Decodes into the caller's char array, appends a null char and returns the count of chars
     * decoded, excluding that null.
     */
    public final int readChars(char[] b, int off)
    {
        int size = 0;
        boolean closeReader = false;
        DbxStreamReader rdr = null;
        decoder.initWideCharsDecoder(b);
        if (isLastParameterBlobSegment())
        {
            int stringLn = readEncodedStringLength();
            decoder.decode(buf, this.off, off);
            this.off += stringLn;
            currentOrdinal++;
        }
        else
        {
            if (!client && !isBlobHeader())
            {
                rdr = readBlobStreamReader();
                closeReader = true;
            }
            else
                rdr = getBlobReader();
            try
            {
                if (chunkBuffer == null)
                    chunkBuffer = new byte[256];
                int bytesRead;
                while (!rdr.eos())
                {
                    bytesRead = rdr.read(chunkBuffer, 0, chunkBuffer.length);
                    decoder.decode(chunkBuffer, 0, bytesRead);
                }
            }
            finally
            {
            }
        }
        size = decoder.getDecodeOff() + 1;
        decoder.addNullChar();
        return size;
    }

    //return 0 if  = null.
    public final int readEncodedStringLength()
    {
        int size=0;
        // Header bit rules: 0x20 means the length is in the low 5 bits (0x25 gives 5); 0x10 means
        // two big-endian length bytes follow (0x01 0x2C gives 300); 0 means null-terminated; 0x08
        // means a blob header whose length the packer reads.
        byte header = buf[off++];
        if ((header & 0x20) != 0)
            size = header & 0x1F;
        else
            if ((header & 0x10) == 0x10)
                size = ((buf[off++] & 0xFF) << 8)| (buf[off++] & 0xFF);
            else
                if (header == 0)
                {
                    // Null terminated string
                    off--;
                    if (twoByteStringTerminator)
                        size = skipNullTermString() - 1 - 2; // Skip the null strings.
                    else
                        size = skipNullTermString() - 1 - 4; // Skip the null strings.
                    off++;
                }
                else
                    if ((header & 0x08) != 0)
                    {
                        off--;
                        size = DbxFieldPacker.getBlobLength(buf, off);
                        off += DbxFieldPacker.getBlobHeaderLength(buf, off);
                    }
                    else
                    {
                        errorHandler.handleError(0, "Unexpected header", null);
                        size = 0;
                    }
        return size;
    }

    /**
     * Peeks at the length by restoring off afterward; currentOrdinal is not touched.
     */
    public final int getEncodedStringLength()
    {
        int roff = off;
        int res = readEncodedStringLength();
        off = roff;
        return res;
    }

    /**
     * Consumes one header byte and counts one field whatever the result; it returns true when
     * either bit 0x80 or bit 0x40 is set.
     */
    public final boolean readNull()
    {
        off++;
        currentOrdinal++;
        if ((buf[off-1] & 192) != 0)
            return true;
        return false;
    }

    public final void readBytes(byte[] newBuf, int off, int length)
    {
        DbxPlatform.copyByteArray(buf, this.off, newBuf, off, length);
        this.off += length;
        currentOrdinal++;
    }

    public final boolean isBlobHeader()
    {
        // True when bit 0x08 is set and bits 0x10 and 0x20 are clear, with bit 0x40 ignored; for
        // example 0x08 and 0x48 match, 0x18 does not.
        return ((buf[off] & 0x78) |  0x40) == 0x48;
    }

    /**
     * Same header rules as readEncodedStringLength except there is no null-terminated case and no
     * error: an unmatched header yields 0. It always advances currentOrdinal.
     */
    public final int readReaderBlobSize()
    {
        int size = 0;
        byte header = buf[off++];
        if ((header & 0x20) != 0)
            size = header & 0x1F;
        else
            if ((header & 0x10) == 0x10)
                size = ((buf[off++] & 0xFF) << 8) | (buf[off++] & 0xFF);
            else
                if ((header & 0x08) != 0)
                {
                    off --;
                    size = DbxFieldPacker.getBlobLength(buf, off);
                    off += DbxFieldPacker.getBlobHeaderLength(buf, off);
                }
        currentOrdinal++;
        return size;
    }

    /**
     * Does not advance currentOrdinal. A short header consumes 1 byte; otherwise the two bytes
     * after the header give the length (0x01 0x00 gives 256), and off ends after all 3 bytes.
     */
    public final int readParameterBlobSize()
    {
        int res;
        byte header = buf[off];
        if ((header & 0x20) != 0)
            res = header & 0x1F;
        else
            res = ((buf[++off] & 0xFF) << 8) | (buf[++off] & 0xFF);
        off += 1;
        return res;
    }

    public final boolean isLastParameterBlobSegment()
    {
        byte header = buf[off];
        // False when the overflow bit 64 is set or the header is exactly 8 or 0xC.
        return ((header & 64) == 0) && (header != 8) && (header != 0xC);
    }

    public final boolean isNull()
    {
        return (buf[off] & 128) != 0;
    }

    /**
     * Moving backward restarts from the current row's recorded start, because fields can only be
     * skipped forward.
     */
    public final void goToField(int ordinal)
    {
        if (currentOrdinal > ordinal)
        {
            currentOrdinal=0;
            off = rowOffsets[rowIndex];
        }
        while (ordinal > currentOrdinal)
        {
            skipField();
        }
    }

    /**
     * Only moves forward past rows already recorded; any index not above lastRow, including the
     * current row, returns false, as does running out of data.
     */
    public final boolean goToRow(int index)
    {
        if (index > lastRow)
        {
            while (nextRow())
            {
                if (rowIndex == index)
                    return true;
            }
        }
        return false;
    }

    /**
     * Skips the rest of the current row's fields, then records the start offset the first time a
     * row index is reached.
     */
    public final boolean nextRow()
    {
        int i;
        if (off < readSize)
        {
            for (i = currentOrdinal ;i < columnCount; i++)
                skipField();
            currentOrdinal=0;
            if (off < readSize)
            {
                rowNumber = rowNumber + 1;
                rowIndex++;
                if (rowIndex > lastRow)
                {
                    lastRow = rowIndex;
                    if (lastRow >= rowOffsets.length)
                        growRowOffsets();
                    rowOffsets[rowIndex] = off;
                }
                return true;
            }
        }
        return false;
    }

    private final void growRowOffsets()
    {
        // The new length lastRow + 16 always leaves room for index lastRow.
        int[] tmp = new int[lastRow + 16];
        DbxPlatform.copyInt32Array(rowOffsets, 0, tmp, 0, rowOffsets.length);
        rowOffsets = tmp;
    }

    public final void setErrorHandler(DbxErrorHandler value)
    {
        errorHandler = value;
    }

    public void setPreventDecoderGrowth(boolean value)
     {
         decoder.setPreventGrowth(value);
     }
}
