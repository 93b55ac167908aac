/*
 * Static helpers that read from a random-access file and convert numbers to and from little-endian
 * bytes, in arrays or on output streams. Each file read seeks to an absolute offset first, so
 * calls share no position state. I/O failures in the read helpers are printed and swallowed, so
 * reads return 0; the write helpers print and rethrow them. Opening a missing file raises a
 * RuntimeException.
 */
package com.tf.fastole2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * <p>This class provides the data processing methods used in
 * Compound Binary File specification context. Multi-byte values are
 * read and written in little-endian byte order.</p>
 *
 */
public class CompoundBinaryUtil implements CompoundBinaryConstants {
	// the maximum value of a signed short
	private static final short SHORT_MAX_VALUE = 0x7FFF;

	// ----------------------------------------
	// reading stuff
	// ----------------------------------------
	/**
	 * <p>Opens a <code>RandomAccessFile</code> in read-only mode.</p>
	 * 
	 * @param file				a <code>File</code> representing the source file directly
	 * 
	 * @return					a <code>RandomAccessFile</code> for the given file
	 * @exception RuntimeException	<code>FileNotFoundException</code> occurs.
	 */
	static RandomAccessFile openRandomAccessFile(File file) {
		RandomAccessFile raf = null;
		try {
			// Opens in read-only mode. A missing file raises FileNotFoundException, which is
			// rethrown unchecked so callers need no throws clause.
			raf = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		return raf;
	}

	/**
	 * <p>Closes a <code>RandomAccessFile</code>.</p>
	 * 
	 * @param raf 				a <code>RandomAccessFile</code> to close
	 */
	static void closeRandomAccessFile(RandomAccessFile raf) {
		try {
			// A null handle is accepted and ignored, and a close failure is only printed.
			if (raf != null) {
				raf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>Read a byte from a <code>RandomAccessFile</code>.</p>
	 * 
	 * @param raf 				a <code>RandomAccessFile</code> to read
	 * @param offset			specifies the offset to read
	 * @return					the byte value in the file
	 */
	static byte readByte(RandomAccessFile raf, int offset) {
		byte result = 0;
		try {
			// The seek sets an absolute position, so earlier reads do not affect this one. On
			// IOException the method returns 0, the same value as a real zero byte.
			raf.seek(offset);
			result = raf.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * <p>Read a byte from a <code>RandomAccessFile</code> and
	 * convert it to an <code>integer</code> value.</p>
	 * 
	 * @param raf 				a <code>RandomAccessFile</code> to read
	 * @param offset			specifies the offset to read			
	 * @return					the byte value in the given file converted to <code>integer</code>
	 */
	static int readByteToInt(RandomAccessFile raf, int offset) {
		int result = 0;
		try {
			raf.seek(offset);
			// read() gives the byte as 0 to 255, or -1 when the offset is at or past the end of
			// the file.
			result = raf.read();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * <p>Reads bytes from a <code>RandomAccessFile</code> and
	 * store it in a <code>byte</code> array.</p>
	 * 
	 * @param raf 					a <code>RandomAccessFile</code> to read
	 * @param offset				specifies the offset to read	
	 * @param buffer				a buffer to store read bytes
	 * @param bufferOffset			specifies the offset of the buffer
	 * @param count					the number of bytes to read
	 * @return						the number of bytes actually read 
	 */
	static int readBytes(RandomAccessFile raf, int offset, byte[] buffer, int bufferOffset, int count) {
		int result = 0;
		try {
			raf.seek(offset);
			// One read may return fewer than count bytes, or -1 at end of file, so callers that
			// need every byte must check the result. An IOException gives 0.
			result = raf.read(buffer, bufferOffset, count);
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	/**
	 * <p>Reads a <code>short</code> from the buffer given with its start offset.</p>
	 * @param bytes					a buffer stores a <code>short</code>
	 * @param offset				an offset from which the value corresponds to
	 * @return						a <code>short</code>
	 */
	static short getShort(byte[] bytes, int offset) {
		// The cast keeps the low 16 bits as a signed value, so bytes {0xFF, 0xFF} give -1.
		return (short) getNumber(bytes, offset, SHORT_SIZE);
	}

	/**
	 * <p>Reads an <code>unsigned short</code> (unisgned 16 bits) from the 
	 * buffer given with its start offset.</p>
	 * @param bytes					a buffer stores an <code>unsigned short</code>
	 * @param offset				an offset from which the value corresponds to
	 * @return						an <code>unsigned short</code>
	 */
	static int getUShort(byte[] bytes, int offset) {
		// getNumber yields 0 to 65535, and the short cast turns values from 0x8000 up into
		// negatives. Adding 65536 restores them: {0xFF, 0xFF} gives -1, then 65535.
		int num = (short)getNumber(bytes, offset, SHORT_SIZE);
		if (num < 0) {
			num += 65536;
		}
		return num;
	}
	
	/**
	 * <p>Reads an <code>int</code> from the buffer given with its start offset.</p>
	 * @param bytes					a buffer stores an <code>int</code>
	 * @param offset				an offset from which the value corresponds to
	 * @return						an <code>int</code>
	 */
	static int getInt(byte[] bytes, int offset) {
		// Little-endian: the byte at offset+3 is the most significant, so {0x78, 0x56, 0x34, 0x12}
		// gives 0x12345678. Each & 0xFF mask stops sign extension of its byte.
		return ((bytes[offset+3] & 0xFF) << 24) 
		| ((bytes[offset+2] & 0xFF) << 16)
		| ((bytes[offset+1] & 0xFF) << 8)
		| ((bytes[offset+0]	& 0xFF));	
	}

	/**
	 * <p>Reads an <code>long</code> from the buffer given with its start offset.</p>
	 * @param bytes					a buffer stores a <code>long</code>
	 * @param offset				an offset from which the value to be corresponds
	 * @return						a <code>long</code>
	 */
	static long getLong(byte[] bytes, int offset) {
		// All eight bytes fill the long, so the top bit of the byte at offset+7 becomes the sign.
		return getNumber(bytes, offset, LONG_SIZE);
	}

	/**
	 * <p>Reads a number(<code>short</code>, <code>int</code>, <code>long</code>) 
	 * from the buffer given with its start offset.<p>
	 * @param bytes					a buffer stores the number 
	 * @param offset				an offset from which the value corresponds to
	 * @param length				the number of bytes to read
	 * @return						a number sought by caller
	 */
	private static long getNumber(byte[] bytes, int offset, int length) {
		long value = 0;
		// Starts at the last, most significant byte and shifts left while walking down to offset.
		// For {0x34, 0x12} the value goes 0x12, then 0x1234. The do-while always reads at least
		// one byte.
		int byteOffset = offset + length - 1;
		do {
			value <<= 8;
			value |= 0xFF & bytes[byteOffset];
		} while (--byteOffset >= offset);
		return value;
	}

	// ----------------------------------------
	// writing logic
	// ----------------------------------------
	/**
	 * <p>Puts a <code>short</code> to the target <code>byte</code> stream 
	 * with its corresponding offset.</p>
	 * @param bytes					a <code>byte</code> array where the value will be stored
	 * @param offset				an offset from which the value corresponds to
	 * @param value					a <code>short</code> value
	 */
	static void putShort(byte[] bytes, int offset, short value) {
		// The short is sign-extended to long, but only its low two bytes are stored.
		putNumber(bytes, offset, value, SHORT_SIZE);
	}

	/**
	 * <p>Puts an <code>unsigned short</code> (unisgned 16 bits) to the target 
	 * <code>byte</code> array with its corresponding offset.</p>
	 * @param bytes					a <code>byte</code> array where the value will be stored
	 * @param offset				an offset from which the value corresponds to
	 * @param value					a <code>short</code> value
	 */
	static void putUShort(byte[] bytes, int offset, int value) {
		// Only the low 16 bits of value are stored, so 65535 and -1 both give FF FF.
		putNumber(bytes, offset, value, SHORT_SIZE);
	}	
	
	/**
	 * <p>Puts an <code>integer</code> to a <code>byte</code> array 
	 * with its corresponding offset.</p>
	 *
	 * @param bytes				a buffer to store a value
	 * @param offset			an offset from which the value corresponds to
	 * @param value				an <code>interger</code> to put into the given buffer
	 */
	static void putInt(byte[] bytes, int offset, int value) {
		putNumber(bytes, offset, value, INT_SIZE);
	}
	
	/**
	 * <p>Puts a <code>long</code> to the target <code>byte</code> stream 
	 * with its corresponding offset.</p>
	 *
	 * @param bytes				a <code>byte</code> array where the value will be stored
	 * @param offset			an offset from which the value corresponds to
	 * @param value				a <code>long</code> value
	 */
	static void putLong(byte[] bytes, int offset, long value) {
		putNumber(bytes, offset, value, LONG_SIZE);
	}

	/**
	 * <p>Puts a number (<code>short</code>, <code>int</code>, <code>long</code>) 
	 * to the target <code>byte</code> stream with its corresponding offset.</p>
	 *
	 * @param bytes				a <code>byte</code> array where the value will be stored
	 * @param offset			an offset from which the value corresponds to
	 * @param value				a number to put
	 * @param length			the number of bytes to write
	 */
	private static void putNumber(byte[] bytes, int offset, long value, int length) {
		// Stores the least significant byte first and shifts right after each byte. The arithmetic
		// shift keeps negatives right: an int -3 becomes FD FF FF FF. Exactly length bytes are
		// written, so the array needs room for them from offset.
		int endOffset = offset + length;
		do {
			bytes[offset] = (byte)( 0xFF & value );
			value >>= 8;
		} while (++offset < endOffset); 
	}

	/**
	 * <p>Writes a <code>short</code> to the <code>OutputStream</code>.</p>.
	 *
	 * @param out				<code>OutputStream</code> to write
	 * @param value				a <code>short</code> to write
	 */
	static void writeShort(OutputStream out, int value) throws IOException {
		// Only the low 16 bits are sent, low byte first. If a write fails, the failure is printed
		// and rethrown.
		int byte1 = (value & 0xFF);
		int byte2 = (value >> 8) & 0xFF;

		try {
			out.write(byte1);
			out.write(byte2);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	

	/**
	 * <p>Writes an <code>integer</code> to the <code>OutputStream</code>.</p>
	 *
	 * @param out				<code>OutputStream</code> to write
	 * @param value				an <code>integer</code> to write
	 */
	static void writeInt(OutputStream out, int value) throws IOException {
		// Splits the int into four bytes, least significant first, so 0x12345678 goes out as 78 56
		// 34 12. A failed write is printed and rethrown to the writeTo methods that call this.
		int byte1 = (value & 0xFF);
		int byte2 = (value >> 8) & 0xFF;
		int byte3 = (value >> 16) & 0xFF;
		int byte4 = (value >> 24) & 0xFF;
		
		try {
			out.write(byte1);
			out.write(byte2);
			out.write(byte3);
			out.write(byte4);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
