/*
 * Holds a blink setting (a color, brightness, duration and frequency) and converts it to and from
 * a 6-byte array. The constructor clamps every value into its wire range. convertFromBytes feeds
 * the parsed bytes back through that constructor, so decoded data gets the same limits.
 */
package com.evlaria.bolt.struct.external;

import com.evlaria.bolt.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import junit.framework.Assert;

public class BLINK {
	private RGB color;
	private byte brightness;
	private byte duration;
	private byte frequency;
	
	public RGB getColor() {
		return color;
	}

	public byte getBrightness() {
		return brightness;
	}

	public short getDuration() {
		return ByteUtils.toUnsigned(duration);
	}

	public short getFrequency() {
		return ByteUtils.toUnsigned(frequency);
	}


	/**
	 * Color must be non-null or the junit Assert throws. Brightness is clamped to 0..100, so 127
	 * becomes 100 and any negative byte becomes 0. Duration and frequency are clamped to 0..255
	 * and stored as signed bytes: 200 is kept as -56, and the getters return 200 again.
	 */
	public BLINK(RGB color, byte brightness, short duration, short frequency) {
		Assert.assertNotNull("Color must be not null", color);
		byte percent = ByteUtils.clampToPercent(brightness);
		this.color = color;
		this.brightness = percent;
		this.duration = (byte) ByteUtils.clampToUnsignedByte(duration);
		this.frequency = (byte) ByteUtils.clampToUnsignedByte(frequency);
	}
	
	public static final int LENGTH = 6;

	/**
	 * Convert to byte array
	 */
	public byte[] toBytes() {
		// Layout: bytes 0..2 hold the color as R, G, B, byte 3 brightness, byte 4 duration and
		// byte 5 frequency.
		ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
		buffer.put(color.toBytes());
		buffer.put(brightness);
		buffer.put(duration);
		buffer.put(frequency);
		return buffer.array();
	}
	
	@Override
	public String toString() {
		String str = "Color:" + color.toString() + " Brightness:" + brightness + " Duration:" + duration + " Frequency:" + frequency;
		return str;
	}
	
	/**
	 * Returns null unless exactly LENGTH bytes are given; the brightness byte passes through the
	 * constructor's percent clamp again.
	 */
	public static BLINK convertFromBytes(byte[] data){
		if (data == null || data.length != LENGTH) {
			return null;
		}

		RGB color = RGB.convertFromBytes(Arrays.copyOfRange(data, 0, RGB.LENGTH));
		byte brightness = data[3];
		short duration = ByteUtils.toUnsigned(data[4]);
		short frequency = ByteUtils.toUnsigned(data[5]);

		BLINK instance = new BLINK(color, brightness, duration, frequency);
		return instance;
	}

}
