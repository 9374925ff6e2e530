package com.cisco.caf.xmcp;

/**
 * Big-endian conversions between ints and the byte fields of XMCP and DHCP packets.
 */
public class Utility {

	private Utility() {
	}

	/**
	 * The low 8 bits of the value.
	 */
	public static byte integerToOneByte(int value) {
		return (byte) value;
	}

	/**
	 * The low 16 bits of the value, high byte first.
	 */
	public static byte[] integerToTwoBytes(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static int twoBytesToInteger(byte[] bytes) {
		return byteToInteger(bytes);
	}

	public static byte[] integerToFourBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static int fourBytesToInteger(byte[] bytes) {
		return byteToInteger(bytes);
	}

	/**
	 * Reads the bytes as one unsigned big-endian number; of more than four bytes only the last
	 * four count.
	 */
	public static int byteToInteger(byte[] bytes) {
		int result = 0;
		for (byte b : bytes) {
			result = (result << 8) | (b & 0xFF);
		}
		return result;
	}
}
