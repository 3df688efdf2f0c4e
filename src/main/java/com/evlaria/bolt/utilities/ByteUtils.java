package com.evlaria.bolt.utilities;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public final class ByteUtils {

	/**
	 * converts signed byte to unsigned
	 * 
	 * @param b
	 *            signed byte
	 * @return unsigned short value
	 */
	public static short toUnsigned(byte b) {
		// Maps -1 to 255 and -128 to 128; the same result as b & 0xFF.
		short value = b >= 0 ? b : (short) (256 - Math.abs(b));
		return value;
	}

	/**
	 * clamps provided <code>short</code> value to 0..255
	 * 
	 * @param value
	 *            the source value
	 * @return clamped value
	 */
	public static short clampToUnsignedByte(short value) {
		short clampedValue = (short) Math.max(0, Math.min(255, value));
		return clampedValue;
	}

	/**
	 * clamps provided <code>int</code> value to 0..65535
	 * 
	 * @param value
	 *            the source value
	 * @return clamped value
	 */
	public static int clampToUnsignedShort(int value) {
		int clampedValue = Math.max(0, Math.min(65535, value));
		return clampedValue;
	}

	/**
	 * clamps provided value to percent (0..100)
	 * 
	 * @param value
	 *            the source value
	 * @return clamped value
	 */
	public static byte clampToPercent(byte value) {
		// Works on the signed byte, so 0xC8 (-56) clamps to 0, not 100.
		byte clampedValue = (byte) Math.max(0, Math.min(100, value));
		return clampedValue;
	}

	public static short clampToIntervalRange(short value) {
		short clampedValue = (short) Math.max(1700, Math.min(10000, value));
		return clampedValue;
	}

	/**
	 * Pad right the builder with padding string with provided string, number
	 * times until it has the provided length
	 * 
	 * @param builder
	 *            string builder
	 * @param padding
	 *            padding string value
	 * @param lengh
	 *            target length
	 * @return padded string value
	 */
	public static String padWith(StringBuilder builder, String padding, byte lengh) {
		// Appends padding once per missing character: a length of 3 with a target of 5 appends it
		// twice.
		byte builderLength = (byte) builder.length();
		if (builderLength < lengh) {
			int padAmount = lengh - builderLength;
			for (int i = 0; i < padAmount; i++)
				builder.append(padding);
		}

		String result = builder.toString();
		return result;
	}

	/**
	 * unsigned short value from two little-endian bytes
	 * 
	 * @param bytes
	 *            bytes to convert
	 * @return unsigned short
	 */
	public static int unsignedShortFromBytes(byte[] bytes) {
		// The low byte comes first: {0x00, 0x01} gives 256. Needs at least two bytes.
		int value1 = bytes[0];
		if (value1 < 0) {
			value1 = 255 + value1 + 1;
		}
		int value2 = bytes[1];
		if (value2 < 0) {
			value2 = 255 + value2 + 1;
		}
		int unsignedShort = (value1) | (value2 << 8);
		return unsignedShort;
	}

	/**
	 * converts provided bytes to hex string
	 * 
	 * @param bytes
	 *            bytes to convert
	 * @param separator
	 *            separator string
	 * @return hex representation of bytes
	 */
	public static String bytesToHex(byte[] bytes, String separator) {
		String result = "";
		if (bytes != null && bytes.length != 0) {
			// The separator follows every byte but the last: {0x01, 0xAB} with ":" gives "01:AB".
			// Null or empty input gives "".
			String formatter = "%02X" + separator;

			StringBuilder builder = new StringBuilder();
			int i;
			for (i = 0; i < bytes.length - 1; i++) {
				builder.append(String.format(Locale.US, formatter, bytes[i]));
			}
			if (i == bytes.length - 1) {
				builder.append(String.format(Locale.US, "%02X", bytes[i]));
			}

			result = builder.toString();
		}

		return result;
	}

	/**
	 * Reverses the bytes of an array. If the input is null, returns null.
	 * 
	 * @param bytes
	 *            input bytes to reverse
	 */
	public static byte[] reverseBytes(byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		byte[] reversedBytes = new byte[bytes.length];
		for (int i = bytes.length - 1; i >= 0; i--) {
			int index = bytes.length - 1 - i;
			reversedBytes[index] = bytes[i];
		}
		return reversedBytes;
	}

	/**
	 * converts provided object to stirng
	 * 
	 * @param object
	 *            the object
	 * @return string representation of provided object
	 */
	public static String toDisplayString(Object object) {
		String result = null;

		if (object instanceof byte[]) {
			byte[] bytes = (byte[]) object;

			result = bytesToHex(bytes, ":");
			// An empty array also shows as NULL, because bytesToHex returns "" for it.
			if (result.equals("")) {
				result = "NULL";
			}
		} else if (object == null) {
			result = "NULL";
		} else {
			result = object.toString();
		}

		return result;
	}

	/**
	 * search for a specific byte in the provided array of bytes
	 * 
	 * @param bytes
	 *            bytes array to search
	 * @param aByte
	 *            byte to find
	 * @return <code>index >= 0</code> if byte is fount, otherwise
	 *         <code>-1</code>
	 */
	public static int indexOfByte(byte[] bytes, byte aByte) {
		if (bytes == null || bytes.length <= 0) {
			return -1;
		}

		for (int i = 0; i < bytes.length; i++) {
			if (aByte == bytes[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * removes all occurances of <code>aByte</code> from provided bytes
	 * 
	 * @param bytes
	 *            bytes
	 * @param aByte
	 *            byte to be removed
	 * @return bytes without occurances of <code>aByte</code>
	 */
	public static byte[] removeByte(byte[] bytes, byte aByte) {
		// Null input returns null, and an empty array is returned as the same instance.
		byte[] resultBytes = bytes;
		if (bytes == null) {
			resultBytes = null;
		} else if (bytes.length > 0) {
			// there are bytes to be check
			ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
			for (byte currentByte : bytes) {
				if (aByte != currentByte) {
					buffer.put(currentByte);
				}
			}

			resultBytes = Arrays.copyOf(buffer.array(), buffer.position());
		}

		return resultBytes;
	}

	/**
	 * checks if <code>device</code>/<code>scanRecord</code> is valid evlaria device
	 * 
	 * @param device
	 *            device to be check
	 * @param scanRecord
	 *            advertisement record
	 * @return true if device is valid evlaria bolt device, otherwise false
	 */
	public static boolean isBoltAdvertisement(BluetoothDevice device, byte[] scanRecord) {
		// check device name
		String deviceName = device.getName();
		// Only the exact name MFBOLT passes; with no scan record, the name alone decides.
		if (deviceName == null || deviceName.equals("MFBOLT") == false) {
			return false;
		}

		if (scanRecord == null) {
			return true;
		}

		int RECORD_DATA_LENGTH = 0;
		int RECORD_DATA_TYPE = 1;
		byte RECORD_DATA_OFFSET = 2;

		int length;
		int dataType;
		byte[] data;

		int i = 0;

		// The record is a run of AD structures; each length byte counts the type byte plus the
		// data.
		while (i < scanRecord.length) {
			// [offset]: length
			length = scanRecord[i + RECORD_DATA_LENGTH] & 0xFF;
			// A zero length byte is treated as padding and skipped one byte at a time.
			if (length <= 0) {
				i++;
				continue;
			}

			// [offset+1]: data_type
			if (i + RECORD_DATA_TYPE >= scanRecord.length) {
				break;
			}
			dataType = scanRecord[i + RECORD_DATA_TYPE] & 0xFF;
			// [offset+2]: data

			data = null;
			if (length - 1 > 0) {
				// Data spans length-1 bytes after the type byte; a structure running past the
				// record ends the scan.
				int dataEnd = i + RECORD_DATA_OFFSET + length - 1;
				if (dataEnd > scanRecord.length) {
					break;
				}
				data = Arrays.copyOfRange(scanRecord, i + RECORD_DATA_OFFSET, dataEnd);
			}

			// type 2: 16-bit service uuid
			if (dataType == 2) {
				// Type 2 lists 16-bit UUIDs, little-endian; only an entry holding exactly one UUID
				// equal to 65520 matches.
				if (data != null && data.length == 2) {
					int uuid = safeUnsignedShortFromBytes(data);

					if (uuid == 65520) {
						// the service uuid is what we need
						return true;
					}
				}
			}

			// Moves past the length byte plus length bytes: a length of 3 advances i by 4.
			i += length + RECORD_DATA_OFFSET - 1;
		}

		return false;
	}

	/**
	 * creates byte of unsigned short values, example: 256 -> '0, 1'
	 * 
	 * @param value
	 *            the value to loook at
	 * @return byte representation of value
	 */
	public static byte[] intToBytes(int value) {
		// Little-endian, low byte first; bits above 16 are dropped, so 0x12345 gives {0x45, 0x23}.
		byte[] x = new byte[] { (byte) value, //
				(byte) (value >> 8), };
		return x;
	}

	public static int unboxOrDefault(Integer value, int defultValue) {
		int result = defultValue;
		if (value != null) {
			result = value;
		}

		return result;
	}

	public static int safeUnsignedShortFromBytes(byte[] bytes) {
		int safeUnsignedShort = 0;
		if (bytes != null && bytes.length == 2) {
			// Same little-endian value as unsignedShortFromBytes, but null or non-2-byte input
			// gives 0 instead of throwing.
			String temp1 = Integer.toHexString(bytes[1] & 0xFF);
			int temp2 = Integer.parseInt(temp1, 16);
			String temp3 = Integer.toHexString(bytes[0] & 0xFF);
			int temp4 = Integer.parseInt(temp3, 16);

			safeUnsignedShort = temp4 | (temp2 << 8);
		}

		return safeUnsignedShort;
	}
}
