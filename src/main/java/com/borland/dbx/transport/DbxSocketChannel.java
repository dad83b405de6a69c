/*
 * Carries a byte stream over a TCP socket. The socket must be supplied with setSocket, and open
 * must fetch its streams before read or write is called. Every IOException is passed to
 * DataSetException.IOException.
 */
package com.borland.dbx.transport;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DbxSocketChannel extends DbxChannel {

    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    public void open() {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Disables Nagle's algorithm, so small writes go out at once instead of being batched.
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void write(byte[] src, int off, int len) {
        try {
            outputStream.write(src, off, len);
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
    }

    public int read(byte[] buf, int off, int len) {
        try {
            // May return fewer bytes than len, or -1 at end of stream.
            return inputStream.read(buf, off, len);
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
        return -1;
    }

    /**
     * Each resource is closed separately and its exception ignored, so a failure on one still lets
     * the rest close. Clearing the fields turns a second close into a no-op.
     */
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        socket = null;
        inputStream = null;
        outputStream = null;
    }
}
