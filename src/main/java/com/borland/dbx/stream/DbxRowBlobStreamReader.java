/*
 * Serves one blob column value to a caller, either from bytes already held in memory or by
 * fetching further chunks over a JSON writer/reader pair. `init` must run first, with the reader,
 * writer, handle, id, row and ordinal set. For a value that is not streamed, `store` then loads
 * its inline bytes. Each `read` first drains the leftover bytes in `buffer`. If the caller wants
 * more and chunks remain, it sends a more-blob request and parses the reply. It hands over as much
 * of the new chunk as fits and keeps the rest in `buffer` for the next call.
 */
package com.borland.dbx.stream;

public class  DbxRowBlobStreamReader extends DbxStreamReader
{
    /**
     * Holds chunk bytes not yet given to a caller; it grows through ensureCapacity and never
     * shrinks.
     */
    private byte[] buffer;
    private int    blobId;
    private int    handle;
    private boolean  parameterBuffer;
    private boolean  client;
    private boolean  endOfStream;
    /**
     * Set by init and cleared once the peer reports a non-positive chunk length; after that, the
     * next read that finds the buffer empty sets endOfStream.
     */
    private boolean  moreChunks;
    private int    bufferPos;
    private long    row;
    private int    ordinal;
    /**
     * Count of unread bytes in buffer, starting at bufferPos.
     */
    private int    bufferedCount;
    /**
     * Total length for a streamed blob, or -1 when the value was stored inline.
     */
    private long  blobSize;

    private DbxJSonStreamWriter   streamWriter;
    private DbxJSonStreamReader streamReader;

    public final void setParameterBuffer(boolean newValue)
    {
        parameterBuffer = newValue;
    }

    public final boolean isParameterBuffer()
    {
        return parameterBuffer;
    }

    public void destroy()
    {
        buffer = null;
    }

    public final void setClient(boolean newValue)
    {
        client = newValue;
    }

    public final void setRow(long newValue)
    {
        row = newValue;
    }

    public final void setOrdinal(int newValue)
    {
        ordinal = newValue;
    }

    public final void setId(int newValue)
    {
        blobId = newValue;
    }

    public final void setHandle(int newValue)
    {
        handle = newValue;
    }

    public final void setStreamWriter(DbxJSonStreamWriter newValue)
    {
        streamWriter = newValue;
    }

    public final void setStreamReader(DbxJSonStreamReader newValue)
    {
        streamReader = newValue;
    }

    public final long size()
    {
        return blobSize;
    }

    public final boolean eos()
    {
        return endOfStream;
    }

    /**
     * May return fewer than ln bytes; it returns 0 with eos() true once the buffer is empty and no
     * chunks remain.
     */
    public int read(byte[] b, int off, int ln)
    {
        int readCount = 0;
        if (bufferedCount > 0)
        {
            int copyLn = bufferedCount;
            if (ln < copyLn)
                copyLn = ln;
            DbxPlatform.copyByteArray(buffer, bufferPos, b, off, copyLn);
            off += copyLn;
            bufferPos += copyLn;
            bufferedCount -= copyLn;
            readCount += copyLn;
            ln -= copyLn;
            // The request was met from the buffer alone, so no round trip is made; if execution
            // continues, bufferedCount has reached 0.
            if (ln < 1)
                return readCount;
        }
        if (!moreChunks)
        {
            endOfStream = true;
            return readCount;
        }
        // A client sends the request and steps into the result object before the common parsing
        // below; the other side writes a result object directly.
        if (client)
        {
            streamWriter.writeMoreBlobObject(handle, blobId, row, ordinal, parameterBuffer);
            streamReader.nextResultObjectStart();
            streamReader.next(4);
        } else
        {
            streamWriter.writeMoreBlobResultObject(handle, blobId, row, ordinal);
        }
        // These reader steps walk the reply's fields in a fixed order; the chunk length is read
        // after them, so their order must match the reply layout.
        streamReader.next(2); // reader start
        streamReader.next(10);
        streamReader.readStringCode();
        streamReader.next(12);
        streamReader.next(4);
        int blobLength = streamReader.readInt();
        streamReader.next(13);
        // A non-positive length marks the last chunk.
        if (blobLength <= 0)
        {
            moreChunks = false;
            // For example, a length of -300 means a final chunk of 300 bytes.
            blobLength = -blobLength;
        }

        // For example, with a 300-byte chunk and ln of 256, 256 bytes go to the caller and the
        // remaining 44 are buffered.
        int lnToRead = blobLength;
        if (ln < lnToRead)
            lnToRead = ln;

        streamReader.readDataBytes(b, off, lnToRead);
        readCount += lnToRead;

        int bufferLength = blobLength - lnToRead;
        if (bufferLength > 0)
        {
            fillBuffer(bufferLength);
        }
        // The client path entered one more object through nextResultObjectStart, so it needs a
        // second skip to leave it.
        streamReader.skipToEndOfObject();
        if (client)
            streamReader.skipToEndOfObject();
        return readCount;
    }

    /**
     * Only reached when bufferedCount is 0, so overwriting from index 0 loses no unread bytes.
     */
    private final void fillBuffer(int ln)
    {
        ensureCapacity(ln);
        streamReader.readDataBytes(buffer, 0, ln);
        bufferedCount = ln;
        bufferPos = 0;
    }

    /**
     * Loads inline blob bytes so that later reads are served from memory only.
     */
    public final void store(byte[] b, int off, int ln)
    {
        ensureCapacity(ln);
        DbxPlatform.copyByteArray(b, off, buffer, 0, ln);
        bufferedCount = ln;
        bufferPos = 0;
    }

    public final byte[] getBuffer()
    {
        return buffer;
    }

    /**
     * A new array discards old content; every caller overwrites from index 0 right after.
     */
    private final void ensureCapacity(int requiredLn)
    {
        if ((buffer == null) || (buffer.length < requiredLn))
            buffer = new byte[requiredLn];
    }

    /**
     * For a value that is not streamed, blobSize is -1, and the store call that follows resets
     * bufferedCount to the real stored length.
     */
    public final void init(boolean streamed, long ln, int minCapacity)
    {
        ensureCapacity(minCapacity);
        endOfStream = false;
        moreChunks = true;
        if (streamed)
            blobSize = ln;
        else
        {
            blobSize = -1;
            bufferedCount = minCapacity;
            bufferPos = 0;
        }
    }


}
