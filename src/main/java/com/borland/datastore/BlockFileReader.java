package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads records, each a 2-byte big-endian length and its bytes, using two buffers; bufStart leaves
 * room in front of the read area for a carried partial record.
 */
class BlockFileReader
{
    ///   Positions on the record at offset, reloading the buffer from the
    ///   file if that record is not buffered (2 byte length and bytes)
    ///
    final boolean fillBuffer()
    {
        // The requested offset is before the start of the buffered data, so the file is reopened
        // and read from there.
        if (offset < end - readLen - carry)
        {
            try
            {
                if (input != null)
                    input.close();
                input = new FileInputStream(path);
                // Reading starts 2 bytes early so the length prefix lands at bufStart and pos
                // points at the record body.
                end = offset - 2;  // allow a look back for 2 length bytes
                input.skip(end);
                readLen = input.read(buffer, bufStart, 16384);
                pos = bufStart + 2;
                carry = 0;
                if (readLen > 0)
                {
                    end += readLen;
                    limit = bufStart + readLen;
                }
            }
            catch (IOException ex)
            {
                DataSetException.IOException(ex);
            }
        }
        else  // record is still in the buffer
            pos = limit - (int)(end - offset);
        // Big-endian length: bytes 0x01 0x2C give 300.
        length = (buffer[pos - 2] & 0xff) << 8;
        length |= buffer[pos - 1] & 0xff;
        // False when the position is at or past the end of the buffered data.
        return pos < limit;
    }

    ///   Syncs the offset with the current position
    ///
    final void syncPosition()
    {
        // Example: end 50000, limit 16500, pos 15500 gives offset 49000.
        offset = end;
        if (readLen > 0)
            offset -= limit - pos;
    }

    ///   Moves to the next record, refilling the buffer when fewer than
    ///   maxLen bytes are left and more input may follow
    ///
    final boolean nextRecord()
    {
        // Skips the current body and the next record's 2 length bytes.
        pos += length + 2;
        carry = limit - pos;
        // A short last read means end of file, so no refill is tried.
        if (carry < maxLen && readLen == 16384)
        {
            // not enough and there is more input coming
            System.arraycopy(buffer, pos - 2, spare, bufStart - carry - 2, carry + 2); // copy the length also 
            pos = bufStart - carry;

            // alternate the two buffers
            int savedReadLen = readLen;
            byte[] tempBuffer = buffer;
            buffer = spare;
            spare = tempBuffer;
            try
            {
                readLen = input.read(buffer, bufStart, 16384);
            }
            catch (IOException ex)
            {
                DataSetException.IOException(ex);
            }
            if (readLen > 0)
            {
                limit = bufStart + readLen;
                end += readLen;
            }
            else
            {
                limit = bufStart;
                // At end of input limit stops at the carried bytes, and readLen keeps its previous
                // value.
                readLen = savedReadLen;
            }
        }
        // record available
        if (limit <= pos)
            return false;

        length = (buffer[pos - 2] & 0xff) << 8;
        length |= buffer[pos - 1] & 0xff;
        return true;
    }

    ///   Closes the input stream and optionally deletes the file
    ///
    private final void closeStream(boolean deleteFile)
    {
        pos = limit = -1; /// cause index exception if there is no fileHandle
        try
        {
            if (input != null)
            {
                input.close();
                input = null;
            }
            // The stream is closed before the file is deleted.
            if (deleteFile)
            {
                BlockStream.getAbsoluteFile(path).delete();
            }
        }
        catch (IOException ex)
        {
            DataSetException.IOException(ex);
        }
    }

    final void deleteFile()
    {
        closeStream(true);
    }

    ///   Opens the file and reads the first buffer and record length
    ///
    final void reopen()
    {
        try
        {
            input = new FileInputStream(path);
            readLen = input.read(buffer, bufStart, 16384);
            end = readLen;
            carry = 0;
            limit = bufStart + readLen;
            // An empty file leaves limit at or below bufStart, and bufStart then drops to 0.
            if (limit <= bufStart)
                bufStart = 0;

            pos = bufStart + 2;
            length = (buffer[pos - 2] & 0xff) << 8;
            length |= buffer[pos - 1] & 0xff;
        }
        catch (IOException ex)
        {
            DataSetException.IOException(ex);
        }
    }

    BlockFileReader(String file, int maxBytes)
    {
        // Example: maxBytes 1000 gives bufStart 1002 and two buffers of 17386 bytes each.
        this.bufStart = maxBytes + 2;
        this.maxLen = maxBytes;
        path = file;
        buffer = new byte[bufStart + 16384];
        spare = new byte[bufStart + 16384];
    }

    BlockFileReader successor;

    int pos;
    private int limit;
    int length;  // length of the current record
    byte[] buffer;
    String path;
    private FileInputStream input;
    private int bufStart;
    private long offset; // file offset of the current record
    private long end; // file offset just after the buffered data
    private int readLen;
    private int carry; // bytes left in the buffer after the current record
    private int marker;
    // double buffering
    private byte[] spare; // the other buffer used when refilling
    private int maxLen;
}
