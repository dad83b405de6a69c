/*
 * Performs file I/O through native calls on one or two handles opened on the same path, with an
 * optional 64 KiB in-memory write buffer. open always opens a main handle. For open modes 1 and 2
 * it also opens a second handle, makes it active and allocates the buffer. Contiguous buffered
 * writes collect in memory only while that second handle is active, and flushBuffer writes them at
 * their recorded start offset and then returns to the tracked position. enableBuffering flushes
 * and carries the current native offset over when it switches the active handle, and close flushes
 * before closing the handles.
 */
package com.borland.datastore;

import java.io.IOException;

public class NativeIOStream extends BufferedFile {
    /**
     * Counts unbuffered writes of exactly 4096 bytes, while writeCount2 counts every unbuffered
     * write.
     */
    int largeWriteCount;
    int writeCount2;
    /**
     * Logical file position, set by seek and advanced by buffered writes; unbuffered writes do not
     * change it.
     */
    private long position;
    /**
     * File offset that buffer[0] belongs to, meaningful only while bufferUsed is above zero.
     */
    private long bufferStart;
    private int bufferUsed;
    private byte[] buffer;
    /**
     * Handle opened with native mode 1; it stays 0 when the file is unbuffered, and close uses
     * that to skip it.
     */
    private int bufferHandle;
    private int mainHandle;
    /**
     * Handle used by reads, seeks, length and unbuffered writes; it is either mainHandle or
     * bufferHandle.
     */
    private int activeHandle;

    private native int read0(int handle, byte[] data, int offset, int length);

    private native int write0(int handle, byte[] data, int offset, int length);

    private native int seek0(int handle, int offset, int whence);

    private native int open0(String path, int mode);

    private native int length0(int handle);

    private native int sync0(int handle);

    private native int close0(int handle);

    private native long getNanoTicks0();

    public long getNanoTicks() {
        return this.getNanoTicks0();
    }

    public NativeIOStream() {
        // Loads the library behind the native methods, which must be present before any of them is
        // called.
        System.loadLibrary("jdsnativeio");
    }

    public void close() throws IOException {
        // Pending buffered bytes are written first, otherwise they would be lost when the handles
        // close.
        this.flushBuffer();
        this.close0(this.mainHandle);
        if (this.bufferHandle != 0) {
            this.close0(this.bufferHandle);
        }
    }

    long length() {
        return (long) this.length0(this.activeHandle);
    }

    public void sync() throws IOException {
        // Only the main handle is synced natively; after that the buffer is flushed and the
        // inherited onRead hook runs.
        if (this.activeHandle == this.mainHandle) {
            this.sync0(this.activeHandle);
        }

        this.flushBuffer();
        this.onRead();
    }

    public void seek(long pos) throws IOException {
        // A result other than the requested position throws IOException and leaves position
        // unchanged.
        int result = this.seek0(this.activeHandle, (int) pos, 0);
        if ((long) result != pos) {
            throw new IOException(String.valueOf(String.valueOf((new StringBuffer("seek failed:  ")).append(result).append(" != ").append(pos))));
        } else {
            this.position = pos;
        }
    }

    int read(byte[] data, int offset, int length) throws IOException {
        // A short read counts as an error, so callers get either all length bytes or an exception.
        int result = this.read0(this.activeHandle, data, offset, length);
        if (result != length) {
            throw new IOException(String.valueOf(String.valueOf((new StringBuffer("read failed:  ")).append(result).append(" != ").append(length))));
        } else {
            return result;
        }
    }

    public void write(byte[] data, int offset, int length, boolean buffered) throws IOException {
        // Data is buffered only when the caller asks for it, the second handle is active and the
        // data fits in the 64 KiB buffer; anything else goes straight to write0.
        if (buffered && this.activeHandle != this.mainHandle && this.buffer != null && length <= this.buffer.length) {
            // Pending data is flushed when the buffer is full or the write is not contiguous
            if (this.bufferUsed + length > this.buffer.length || this.position != this.bufferStart + (long) this.bufferUsed) {
                // Example: with bufferStart 8192 and bufferUsed 100, a 60000-byte write at
                // position 8292 is appended, but a 65500-byte write, or any write at position
                // 9000, flushes first.
                this.flushBuffer();
            }

            if (this.bufferUsed == 0) {
                this.bufferStart = this.position;
            }

            System.arraycopy(data, offset, this.buffer, this.bufferUsed, length);
            this.bufferUsed += length;
            this.position += (long) length;
        } else {
            // Statistics counters only; they do not affect the write itself.
            ++this.writeCount2;
            if (length == 4096) {
                ++this.largeWriteCount;
            }

            // Writes at the native handle's current offset, not at the position field.
            int result = this.write0(this.activeHandle, data, offset, length);
            if (result != length) {
                throw new IOException(String.valueOf(String.valueOf((new StringBuffer("write failed:  ")).append(result).append(" != ").append(length))));
            }
        }
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        this.onWrite();
        this.write(data, offset, length, true);
    }

    void enableBuffering(boolean enable) throws IOException {
        // Flushing first keeps buffered bytes from being stranded when the other handle becomes
        // active.
        this.flushBuffer();
        // Switch handles and carry over the current file position
        if (enable) {
            this.activeHandle = this.mainHandle;
            // The value seek0 returns for offset 0 and whence 1 on the old handle becomes the
            // absolute offset (whence 0) of the new handle.
            this.seek0(this.activeHandle, this.seek0(this.bufferHandle, 0, 1), 0);
        } else {
            this.activeHandle = this.bufferHandle;
            this.seek0(this.activeHandle, this.seek0(this.mainHandle, 0, 1), 0);
        }
    }

    private final void flushBuffer() throws IOException {
        // Example: bufferStart 8192, bufferUsed 100 and position 8292 give a seek to 8192, a
        // 100-byte direct write, an emptied buffer and a seek back to 8292.
        if (this.bufferUsed > 0) {
            // The caller's position is kept: the next buffered write starts there.
            long resume = this.position;
            this.seek(this.bufferStart);
            // Passing false forces the direct path, so the data cannot land back in the buffer.
            this.write(this.buffer, 0, this.bufferUsed, false);
            this.bufferUsed = 0;
            this.seek(resume);
        }
    }

    public void open(String path, String mode, int options, int openMode) {
        boolean buffered = openMode == 2 || openMode == 1;
        this.configure(path, buffered);
        // The main handle is opened with native mode 0 in every case.
        this.mainHandle = this.open0(path, 0);
        if (buffered) {
            this.bufferHandle = this.open0(path, 1);
            this.activeHandle = this.bufferHandle;
            // The buffer size also caps how large a single buffered write may be.
            this.buffer = new byte[65536];
        } else {
            this.activeHandle = this.mainHandle;
        }
    }
}
