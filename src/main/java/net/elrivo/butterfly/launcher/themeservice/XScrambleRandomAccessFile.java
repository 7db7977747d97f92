/*
 * A RandomAccessFile whose reads XOR each byte with key[p % key.length], where p is the byte's
 * absolute file offset. Both read overloads go through the buffer read, and a null or empty key
 * leaves the data unchanged.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class XScrambleRandomAccessFile extends RandomAccessFile {
	private final byte[] mScrambleKey;

	public XScrambleRandomAccessFile(String filepath, String mode,
			byte[] scrambleKey) throws FileNotFoundException {
		super(filepath, mode);

		// Make secure copy, in case caller modify array
		mScrambleKey = (scrambleKey != null && scrambleKey.length > 0 ? scrambleKey.clone() : null);
		if(mScrambleKey == null) Log.w("XScrambleRandomAccessFile", "scramble key is null");
	}

	@Override
	public int read() throws IOException {
		byte[] bytedata = new byte[1];
		int read_count = read(bytedata, 0, 1);
		// Masking to 0..255 keeps a byte of 0xFF distinct from the -1 end-of-file result.
		return read_count == 1 ? bytedata[0] & 0xFF : -1;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		// The pointer is taken before super.read moves it, since the key index must match where
		// each byte came from.
		final long prevfp = getFilePointer();
		long tmppos = prevfp;
		int ret = super.read(buffer, byteOffset, byteCount);
		if(ret != -1) {
			if(mScrambleKey != null) {
				for (int i = 0; i < ret; ++i,++tmppos) {
					// Unscramble
					buffer[byteOffset+i] ^= getKeyOnPos(tmppos);
				}
			}
		}
		return ret;
	}

	private byte getKeyOnPos(long posOfufp) {
		return mScrambleKey[(int) (posOfufp % mScrambleKey.length)];
	}

}
