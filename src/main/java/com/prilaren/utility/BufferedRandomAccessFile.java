/*
 * Write-back buffering over RandomAccessFile. Reads refill the buffer from the file, writes land
 * in the buffer and set dirty, and a seek outside the buffered range flushes before moving. The
 * logical position is always bufStart + bufPos. The underlying file pointer moves only inside
 * flushBuffer and fillBuffer.
 */
package com.prilaren.utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile with one buffer. The buffer holds the bytes from file offset bufStart on;
 * the first bufEnd of them are valid and bufPos is the current position inside it. Reads, writes
 * and seeks within the buffer don't touch the file; written bytes reach it on flushBuffer, on a
 * move out of the buffer and on close. The DataInput and DataOutput methods of RandomAccessFile
 * all go through read, write, seek and getFilePointer, so the file format stays the same.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

    private final byte[] buf;
    private long bufStart = 0;
    private int bufEnd = 0;
    private int bufPos = 0;
    /**
     * Set by any write. flushBuffer writes to the file only while this is true.
     */
    private boolean dirty = false;

    public BufferedRandomAccessFile(File file, String mode, int bufferSize) throws IOException {
        super(file, mode);
        // bufferSize must be at least 1 for reads and writes to make progress.
        buf = new byte[bufferSize];
    }

    /**
     * Writes the changed bytes to the file and empties the buffer at the current position.
     */
    public final void flushBuffer() throws IOException {
        // The whole valid range is written back, not just the changed bytes. For example, 100 read
        // bytes with one byte changed rewrites all 100 at bufStart.
        if (dirty) {
            super.seek(bufStart);
            super.write(buf, 0, bufEnd);
            dirty = false;
        }
        // The next buffer starts at the logical position. For example, bufStart 4096 with bufPos
        // 10 becomes bufStart 4106 with an empty buffer.
        bufStart += bufPos;
        bufPos = 0;
        bufEnd = 0;
    }

    /**
     * Loads the buffer from the current position; false at end of file.
     */
    private boolean fillBuffer() throws IOException {
        // Flushing first saves pending writes and moves bufStart to the caller's position, so the
        // read starts there.
        flushBuffer();
        super.seek(bufStart);
        int n = super.read(buf, 0, buf.length);
        // super.read returns -1 at end of file, which becomes an empty buffer.
        bufEnd = (n > 0) ? n : 0;
        return bufEnd > 0;
    }

    @Override
    public int read() throws IOException {
        if (bufPos >= bufEnd && !fillBuffer()) {
            return -1;
        }
        // The mask gives values from 0 to 255, leaving -1 to mean end of file.
        return buf[bufPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            // At end of file the loop stops and the bytes copied so far are returned.
            if (bufPos >= bufEnd && !fillBuffer()) {
                break;
            }
            int n = Math.min(len - done, bufEnd - bufPos);
            System.arraycopy(buf, bufPos, b, off + done, n);
            bufPos += n;
            done += n;
        }
        // Returns -1 only when nothing was read although something was asked for; a zero-length
        // read returns 0.
        return (done == 0 && len > 0) ? -1 : done;
    }

    /**
     * Reads exactly len bytes, or throws EOFException.
     */
    public final void readBytes(byte[] b, int off, int len) throws IOException {
        readFully(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        // A full buffer is flushed first, which starts a new empty buffer at the current position.
        if (bufPos >= buf.length) {
            flushBuffer();
        }
        buf[bufPos++] = (byte) b;
        // Writing past the valid end extends it, while overwriting inside the valid range leaves
        // bufEnd as it is.
        if (bufPos > bufEnd) {
            bufEnd = bufPos;
        }
        dirty = true;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (bufPos >= buf.length) {
                flushBuffer();
            }
            int n = Math.min(len, buf.length - bufPos);
            System.arraycopy(b, off, buf, bufPos, n);
            bufPos += n;
            off += n;
            len -= n;
            if (bufPos > bufEnd) {
                bufEnd = bufPos;
            }
            dirty = true;
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        // The range includes bufStart + bufEnd itself, so seeking to the buffered end and
        // appending needs no flush.
        if (pos >= bufStart && pos <= bufStart + bufEnd) {
            bufPos = (int) (pos - bufStart);
        } else {
            flushBuffer();
            // The buffer is left empty at the new position, and the next read or write starts a
            // fresh buffer there.
            bufStart = pos;
        }
    }

    @Override
    public long getFilePointer() throws IOException {
        return bufStart + bufPos;
    }

    @Override
    public long length() throws IOException {
        // Buffered bytes past the file's end are not counted by super.length yet, so the larger
        // value is reported.
        return Math.max(super.length(), bufStart + bufEnd);
    }

    /**
     * Flushes the buffer, then closes the file.
     */
    @Override
    public void close() throws IOException {
        // The file is closed even if the flush throws.
        try {
            flushBuffer();
        } finally {
            super.close();
        }
    }

    public final void closeFile() throws IOException {
        close();
    }
}
