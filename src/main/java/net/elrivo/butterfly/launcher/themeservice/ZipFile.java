/*
 * The constructor opens the scrambled file and reads the whole central directory into mEntries,
 * closing the file again if that fails. getInputStream then reads an entry's local header to find
 * where its data begins and returns a bounded stream over that range, read raw for STORED or
 * through a raw-deflate Inflater for DEFLATED. Every seek and read on the one shared file happens
 * under its lock, so several open streams and close can run from different threads.
 */
package net.elrivo.butterfly.launcher.themeservice;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads a theme file: a zip archive stored scrambled, every byte XORed with the key by its file
 * offset; XScrambleRandomAccessFile gives the plain bytes back. Entries come in the order of the
 * central directory; STORED and DEFLATED data are read.
 */
public class ZipFile implements Closeable, ZipConstants {

    public static final int OPEN_READ = 1;

    private static final int STORED = 0;
    private static final int DEFLATED = 8;

    private final String mName;
    private final XScrambleRandomAccessFile mRaf;
    private final LinkedHashMap<String, ZipEntry> mEntries = new LinkedHashMap<String, ZipEntry>();

    public ZipFile(File file, int mode, byte[] key) throws IOException {
        // Only reading is supported; any other mode is refused before the file is opened.
        if (mode != OPEN_READ) {
            throw new IllegalArgumentException("mode " + mode);
        }
        mName = file.getPath();
        mRaf = new XScrambleRandomAccessFile(mName, "r", key);
        try {
            readCentralDirectory();
        } catch (IOException e) {
            // Closes the file so a failed constructor leaves no open handle.
            mRaf.close();
            throw e;
        }
    }

    /**
     * Little-endian, as zip stores numbers: bytes 0x34 0x12 give 0x1234.
     */
    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long u32(byte[] b, int off) {
        // The mask keeps the value unsigned, so a field near 0xffffffff stays positive in the
        // long.
        return (u16(b, off) | ((long) u16(b, off + 2) << 16)) & 0xffffffffL;
    }

    private void readCentralDirectory() throws IOException {
        final long length = mRaf.length();
        // The end record sits at most ENDHDR plus a 65535-byte archive comment before the file's
        // end, so the backward search stops there.
        final long stop = Math.max(0, length - ENDHDR - 0xffff);
        final byte[] end = new byte[ENDHDR];
        long pos = length - ENDHDR;
        for (; pos >= stop; pos--) {
            mRaf.seek(pos);
            mRaf.readFully(end, 0, 4);
            // Scans backwards one byte at a time for the end-record signature; the match nearest
            // the file's end is taken.
            if (u32(end, 0) == ENDSIG) {
                break;
            }
        }
        if (pos < stop) {
            throw new ZipException("no end of central directory: " + mName);
        }
        mRaf.seek(pos);
        mRaf.readFully(end, 0, ENDHDR);
        final int total = u16(end, ENDTOT);
        final long cenSize = u32(end, ENDSIZ);
        final long cenOffset = u32(end, ENDOFF);
        // The directory must end before the end record; a larger size or offset means a damaged or
        // cut-off file.
        if (cenOffset + cenSize > pos) {
            throw new ZipException("bad central directory: " + mName);
        }
        // The whole directory is read at once; each record is then checked against the buffer's
        // bounds before fields are taken from it.
        final byte[] cen = new byte[(int) cenSize];
        mRaf.seek(cenOffset);
        mRaf.readFully(cen, 0, cen.length);
        int off = 0;
        for (int i = 0; i < total; i++) {
            // Each of the total records must start with the central signature and fit, with its
            // name, in the buffer.
            if (off + CENHDR > cen.length || u32(cen, off) != CENSIG) {
                throw new ZipException("bad central directory entry: " + mName);
            }
            final int nameLen = u16(cen, off + CENNAM);
            if (off + CENHDR + nameLen > cen.length) {
                throw new ZipException("bad central directory entry: " + mName);
            }
            final String name = new String(cen, off + CENHDR, nameLen, StandardCharsets.UTF_8);
            // A name repeated in the directory replaces the earlier entry's value but keeps its
            // first position in the map's order.
            mEntries.put(name, new ZipEntry(name, u16(cen, off + CENHOW), u16(cen, off + CENFLG),
                    u32(cen, off + CENSIZ), u32(cen, off + CENLEN), u32(cen, off + CENOFF)));
            // A record is the fixed header plus its name, extra and comment fields, so the next
            // one begins after all three.
            off += CENHDR + nameLen + u16(cen, off + CENEXT) + u16(cen, off + CENCOM);
        }
    }

    public Enumeration<? extends ZipEntry> entries() {
        // Enumerates a snapshot list in directory order.
        return Collections.enumeration(new ArrayList<ZipEntry>(mEntries.values()));
    }

    public ZipEntry getEntry(String name) {
        // Null when no entry has exactly this name.
        return mEntries.get(name);
    }

    public String getName() {
        return mName;
    }

    public int size() {
        return mEntries.size();
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
        final byte[] loc = new byte[LOCHDR];
        synchronized (mRaf) {
            mRaf.seek(entry.localHeaderOffset);
            mRaf.readFully(loc, 0, LOCHDR);
        }
        if (u32(loc, 0) != LOCSIG) {
            throw new ZipException("bad local header: " + entry.name);
        }
        // The local header's own name and extra lengths are used, since they may differ from the
        // central record's; the data starts right after them.
        final long start = entry.localHeaderOffset + LOCHDR + u16(loc, LOCNAM) + u16(loc, LOCEXT);
        if (entry.method == STORED) {
            // Stored data is read as is, size bytes long.
            return new RafInputStream(start, entry.size, false);
        } else if (entry.method == DEFLATED) {
            // Deflated data is compressedSize bytes of raw deflate without a zlib header, hence
            // the nowrap Inflater.
            return new InflaterInputStream(new RafInputStream(start, entry.compressedSize, true),
                    new Inflater(true)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    // The Inflater was passed in, so closing the stream does not end it; ending it
                    // here frees its native memory.
                    inf.end();
                }
            };
        }
        throw new ZipException("unsupported compression method " + entry.method + ": " + entry.name);
    }

    public void close() throws IOException {
        // Taken under the lock, so a read in progress finishes before the file closes.
        synchronized (mRaf) {
            mRaf.close();
        }
    }

    /**
     * The bytes of one entry's data; for the inflater one zero byte more, as its nowrap mode needs.
     */
    private class RafInputStream extends InputStream {
        private long mPos;
        private long mRemaining;
        private boolean mPad;

        RafInputStream(long start, long length, boolean pad) {
            mPos = start;
            mRemaining = length;
            mPad = pad;
        }

        @Override
        public int read() throws IOException {
            final byte[] b = new byte[1];
            return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // At the end, a padded stream hands out its one extra zero byte once before reporting
            // -1.
            if (mRemaining <= 0) {
                if (mPad && len > 0) {
                    mPad = false;
                    b[off] = 0;
                    return 1;
                }
                return -1;
            }
            // Never reads past the entry: with 10 bytes left, a 4096-byte request reads at most
            // 10.
            len = (int) Math.min(len, mRemaining);
            final int n;
            // Seek and read happen together under the lock, as every stream shares the one file
            // position.
            synchronized (mRaf) {
                mRaf.seek(mPos);
                n = mRaf.read(b, off, len);
            }
            // Only bytes actually read advance the position; a -1 from the file is passed on as
            // is.
            if (n > 0) {
                mPos += n;
                mRemaining -= n;
            }
            return n;
        }

        @Override
        public int available() {
            // The padding byte is not counted.
            return (int) Math.min(mRemaining, Integer.MAX_VALUE);
        }
    }
}
