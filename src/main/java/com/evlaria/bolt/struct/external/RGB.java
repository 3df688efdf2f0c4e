/*
 * Holds one color as three channel values clamped to 0..255 and converts it to and from a 3-byte
 * R, G, B array used by the light structures.
 */
package com.evlaria.bolt.struct.external;

import com.evlaria.bolt.utilities.ByteUtils;

public class RGB {
	private short red;
	private short blue;
	private short green;

	public short getR() {
		return red;
	}

	public short getG() {
		return green;
	}

	public short getB() {
		return blue;
	}

	public RGB(short r, short g, short b) {
		this.red = ByteUtils.clampToUnsignedByte(r);
		this.blue = ByteUtils.clampToUnsignedByte(b);
		this.green = ByteUtils.clampToUnsignedByte(g);
	}
	
	public static final int LENGTH = 3;

	@Override
	public String toString() {
		return "R=" + red + " G=" + green + " B=" + blue;
	}

	/**
	 * Convert to byte array
	 */
	public byte[] toBytes() {
		byte[] data = new byte[] { (byte) red, (byte) green, (byte) blue };
		return data;
	}

	/**
	 * data must be non-null, and any length other than LENGTH returns null. Each byte is read
	 * unsigned, so 0xFF becomes 255.
	 */
	public static RGB convertFromBytes(byte[] data) {
		short r, g, b;
		RGB instance = null;
		if(data.length != LENGTH){
			return instance;
		}
		r = ByteUtils.toUnsigned(data[0]);
		g = ByteUtils.toUnsigned(data[1]);
		b = ByteUtils.toUnsigned(data[2]);

		instance = new RGB(r, g, b);
		return instance;
	}

}
