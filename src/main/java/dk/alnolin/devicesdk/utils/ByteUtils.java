/*
 * Converts between hex strings and byte arrays, reads and writes unsigned values in a ByteBuffer,
 * and packs numbers into new fixed-size byte arrays. Unsigned reads widen into the next larger
 * Java type. The relative get/put overloads advance the buffer's position and follow the buffer's
 * own byte order, while the indexed overloads leave the position unchanged. The array builders use
 * big-endian order unless the name ends in LE, and every method is static with no state beyond the
 * hex digit table.
 */
package dk.alnolin.devicesdk.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

	/**
	 * Lookup table indexed by a 4-bit nibble value from 0 to 15, so toHexString always emits
	 * uppercase digits.
	 */
	final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/** Presume that each byte of the string is coded by only HEX values 0-9 and A-F. */
	public static byte[] fromHexString(String originalHexString) {
		// Odd lengths are rejected before any parsing, since each byte needs exactly two
		// characters.
		if (originalHexString.length() % 2 != 0) {
			throw new IllegalArgumentException("Input string must contain an even number of characters");
		}

		final byte[] result = new byte[originalHexString.length() /2];
		final char[] hexChars = originalHexString.toCharArray();
		for (int i=0; i < hexChars.length; i += 2) {
			final String hexStringByte = String.valueOf(hexChars[i]) + hexChars[i+1];
			// Integer.parseInt also accepts lowercase digits and throws NumberFormatException on a
			// pair it cannot parse; results from 0x80 to 0xFF wrap to negative bytes, so "FF" is
			// stored as -1.
			result[i / 2] = (byte) Integer.parseInt(hexStringByte, 16);
		}
		return result;
	}

	public static String toHexString(byte[] bytes) {
		final String result;
		if (bytes != null) {
		    final char[] hexChars = new char[bytes.length * 2];
		    for (int j = 0; j < bytes.length; j++) {
		        // Masking removes sign extension so the shifts see 0 to 255; for byte -1, v is
		        // 255, both nibbles are 15, and the output is "FF".
		        final int v = bytes[j] & 0xFF;
		        hexChars[j * 2] = hexArray[v >>> 4];
		        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		    }
		    result = new String(hexChars);

		} else {
			// A null array gives an empty string rather than an exception.
			result = "";
		}
		return result;
	}

	public static short getUnsignedByte(ByteBuffer buffer) {
		// The value is returned as a short so that 128 to 255 stay positive.
		return (short) (buffer.get() & 0xFF);
	}
	
	public static void putUnsignedByte(ByteBuffer buffer, int putByte) {
		// Only the low 8 bits are kept, so 256 is stored as 0.
		buffer.put((byte) (putByte & 0xFF));
	}
	
	public static short getUnsignedByte(ByteBuffer buffer, int byteIndex) {
		return (short) (buffer.get(byteIndex) & 0xFF);
	}
	
	public static void putUnsignedByte(ByteBuffer buffer, int byteIndex, int putByte) {
		buffer.put(byteIndex, (byte) (putByte & 0xFF));
	}

	public static int getUnsignedShort(ByteBuffer buffer) {
		// Bytes FF FE read big-endian give the short -2, which the mask turns into 65534.
		return buffer.getShort() & 0xFFFF;
	}
	
	public static void putUnsignedShort(ByteBuffer buffer, int putShort) {
		buffer.putShort((short) (putShort & 0xFFFF));
	}
	
	public static int getUnsignedShort(ByteBuffer buffer, int shortIndex) {
		return buffer.getShort(shortIndex) & 0xFFFF;
	}
	
	public static void putUnsignedShort(ByteBuffer buffer, int shortIndex, int putShort) {
		buffer.putShort(shortIndex, (short) (putShort & 0xFFFF));
	}

	public static long getUnsignedInt(ByteBuffer buffer) {
		// The mask must be the long 0xFFFFFFFFL; with an int mask the result would stay negative
		// for values of 2^31 and above.
		return buffer.getInt() & 0xFFFFFFFFL;
	}
	
	public static void putUnsignedInt(ByteBuffer buffer, long putInt) {
		buffer.putInt((int) (putInt & 0xFFFFFFFFL));
	}
	
	public static long getUnsignedInt(ByteBuffer buffer, int intIndex) {
		return buffer.getInt(intIndex) & 0xFFFFFFFFL;
	}
	
	public static void putUnsignedInt(ByteBuffer buffer, int intIndex, long putInt) {
		buffer.putInt(intIndex, (int) (putInt & 0xFFFFFFFFL));
	}

	public static byte[] byteArrayFromUnsignedIntBE(long value) {
		// Bits above 32 are discarded, so 0x100000001 becomes 1; ByteBuffer.allocate starts in
		// big-endian order, so the BE variants need no order call.
		int intValue = (int) (value & 0xFFFFFFFFL);
		return ByteBuffer.allocate(4).putInt(intValue).array();
	}
	
	public static byte[] byteArrayFromUnsignedIntLE(long value) {
		int intValue = (int) (value & 0xFFFFFFFFL);
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(intValue).array();
	}
	
	public static byte[] byteArrayFromFloatBE(float value) {
		return ByteBuffer.allocate(4).putFloat(value).array();
	}

	public static byte[] byteArrayFromFloatLE(float value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
	}

	public static byte[] byteArrayFromShortBE(int value) {
		// The cast keeps only the low 16 bits, so 65535 and -1 produce the same two bytes.
		short shortValue = (short) value;
		return ByteBuffer.allocate(2).putShort(shortValue).array();
	}
	
	public static byte[] byteArrayFromShortLE(int value) {
		short shortValue = (short) value;
		return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(shortValue).array();
	}
	
	public static byte[] byteArrayFromByte(int value) {
		byte byteValue = (byte) value;
		return ByteBuffer.allocate(1).put(byteValue).array();
	}
	
}
