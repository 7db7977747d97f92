/*
 * Holds the fields ZipFile reads from a central directory record: name, compression method, flags,
 * both sizes and the offset of the local header that precedes the data.
 */
package net.elrivo.butterfly.launcher.themeservice;

/**
 * One entry of a theme file's zip directory (a CEN record).
 */
public class ZipEntry {
    final String name;
    final int method;
    final int flags;
    final long compressedSize;
    final long size;
    final long localHeaderOffset;

    ZipEntry(String name, int method, int flags, long compressedSize, long size, long localHeaderOffset) {
        this.name = name;
        this.method = method;
        this.flags = flags;
        this.compressedSize = compressedSize;
        this.size = size;
        this.localHeaderOffset = localHeaderOffset;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        // Zip marks directories by a trailing slash: "res/" is one, "res" is not.
        return name.endsWith("/");
    }

    @Override
    public String toString() {
        return name;
    }
}
