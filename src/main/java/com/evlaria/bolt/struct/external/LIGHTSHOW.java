/*
 * Describes a light show: start, end and initial colors, a direction, a revert flag, duration,
 * frequency and brightness. It converts to and from two byte layouts. One is a 14-byte form with
 * one byte per field. The other is a 12-byte compact form that packs direction, revert and
 * frequency into one byte. Both parsers build the result through the constructor, so its null
 * checks and clamping apply to decoded data too.
 */
package com.evlaria.bolt.struct.external;

import com.evlaria.bolt.enums.external.BoltLightShowDirection;
import com.evlaria.bolt.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import junit.framework.Assert;

public class LIGHTSHOW {
	private RGB startColor;
	private RGB endColor;
	private RGB initColor;
	private BoltLightShowDirection direction;
	/**
	 * Stored as 0x01 or 0x00 so it can be written directly as a byte and shifted into bit 1 of the
	 * compact form.
	 */
	private byte revert;
	private byte duration;
	private byte frequency;
	private byte brightness;
	
	
	public RGB getStartColor() {
		return startColor;
	}

	public RGB getEndColor() {
		return endColor;
	}

	public RGB getInitColor() {
		return initColor;
	}

	public BoltLightShowDirection getDirection() {
		return direction;
	}

	public byte getIsRevert() {
		return revert;
	}

	public short getDuration() {
		return ByteUtils.toUnsigned(duration);
	}

	public short getFrequency() {
		return ByteUtils.toUnsigned(frequency);
	}

	public byte getBrightness() {
		return brightness;
	}

	/**
	 * All three colors and the direction must be non-null or the junit Assert throws. Duration and
	 * frequency are clamped to 0..255 and held as signed bytes; brightness is clamped to 0..100.
	 */
	public LIGHTSHOW(RGB startColor, RGB endColor, RGB initColor, BoltLightShowDirection direction, boolean isRevert, short duration, short frequency, byte brightness) {
		Assert.assertNotNull("Start color must be not null.", startColor);
		Assert.assertNotNull("End color must be not null.", endColor);
		Assert.assertNotNull("Init color must be not null.", initColor);
		Assert.assertNotNull("Direction must be not null.", direction);
		
		this.startColor = startColor;
		this.endColor = endColor;
		this.initColor = initColor;
		this.direction = direction;
		this.revert = (byte) (isRevert ? 0x01 : 0x00);
		this.duration = (byte) ByteUtils.clampToUnsignedByte(duration);
		this.frequency = (byte) ByteUtils.clampToUnsignedByte(frequency);
		this.brightness = ByteUtils.clampToPercent(brightness);
	}
	
	public static final int LENGTH = 14;
	public static final int COMPACT_LENGTH = 12;

	/**
	 * Convert to byte array
	 */
	public byte[] toBytes() {
		// Layout: bytes 0..8 hold the start, end and init colors, byte 9 the direction value, byte
		// 10 revert, byte 11 duration, byte 12 frequency and byte 13 brightness.
		ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
		buffer.put(startColor.toBytes());
		buffer.put(endColor.toBytes());
		buffer.put(initColor.toBytes());
		buffer.put(direction.getValue());
		buffer.put(revert);
		buffer.put(duration);
		buffer.put(frequency);
		buffer.put(brightness);
		return buffer.array();
	}
	
	@Override
	public String toString() {
		String directionStr = direction.toString();
		String str = "Start Color:" + startColor.toString() + " End Color:" + endColor.toString() + " Init Color:" + initColor.toString() + " Brightness:" + brightness + " Direction:" + directionStr
		+ " isRevert:" + revert + " Duration:" + duration + " Frequency:" + frequency;
		return str;
		
	}
	
	public static LIGHTSHOW convertFromBytes(byte[] data){
		if (data == null || data.length != LENGTH) {
			return null;
		}

		RGB startColor = RGB.convertFromBytes(Arrays.copyOfRange(data, 0, RGB.LENGTH));
		RGB endColor = RGB.convertFromBytes(Arrays.copyOfRange(data, RGB.LENGTH, RGB.LENGTH * 2));
		RGB initColor = RGB.convertFromBytes(Arrays.copyOfRange(data, RGB.LENGTH * 2, RGB.LENGTH * 3));
		// Only an exact match with STRAIGHT's value gives STRAIGHT; any other byte decodes as
		// REVERSE. Likewise, only 0x01 counts as revert.
		BoltLightShowDirection direction = data[9] == BoltLightShowDirection.STRAIGHT.getValue() ? BoltLightShowDirection.STRAIGHT : BoltLightShowDirection.REVERSE;
		boolean isRevert =  data[10] == 0x01 ? true : false;
		short duration = ByteUtils.toUnsigned(data[11]);
		short frequency = ByteUtils.toUnsigned(data[12]);
		byte brightness = data[13];

		LIGHTSHOW instance = new LIGHTSHOW(startColor, endColor, initColor, direction, isRevert, duration, frequency, brightness);
		return instance;
	}
	
	/**
	 * Parses the 12-byte compact form.
	 */
	public static LIGHTSHOW convertFromLightShowCompact(byte[] data) {
		if (data == null || data.length != COMPACT_LENGTH) {
			return null;
		}

		RGB startColor = RGB.convertFromBytes(Arrays.copyOfRange(data, 0, RGB.LENGTH));
		RGB endColor = RGB.convertFromBytes(Arrays.copyOfRange(data, RGB.LENGTH, RGB.LENGTH * 2));
		RGB initColor = RGB.convertFromBytes(Arrays.copyOfRange(data, RGB.LENGTH * 2, RGB.LENGTH * 3));
		// Byte 9 packs direction in bit 0, revert in bit 1 and frequency in bits 2..7. For
		// example, 0x2B gives direction bit 1, revert true and frequency 10.
		byte miscInfor = Arrays.copyOfRange(data, 9, 10)[0];
		BoltLightShowDirection direction = (miscInfor & 0x01) == BoltLightShowDirection.STRAIGHT.getValue() ? BoltLightShowDirection.STRAIGHT : BoltLightShowDirection.REVERSE;
		boolean isRevert = ((miscInfor >> 1) & 0x01) == 0x01;
		// Masking with 0xFF before the shift stops sign extension, so 0xFF yields 63 instead of
		// -1.
		short frequency = (short) ((miscInfor & 0xFF) >> 2);
		short duration = ByteUtils.toUnsigned(data[10]);
		byte brightness = data[11];

		LIGHTSHOW instance = new LIGHTSHOW(startColor, endColor, initColor, direction, isRevert, duration, frequency,
				brightness);
		return instance;
	}
	
	/**
	 * The compact layout has six bits for frequency, so only values 0..63 round-trip. Higher bits
	 * are dropped by the byte cast after the shift: 70 comes back as 6.
	 */
	public byte[] convertToLightShowCompact() {
		byte miscByte = (byte) (direction.getValue() & 0x01);
		miscByte = (byte) (miscByte | (revert << 0x01));
		miscByte = (byte) (miscByte | (frequency << 0x02));
		ByteBuffer buffer = ByteBuffer.allocate(COMPACT_LENGTH);
		buffer.put(startColor.toBytes());
		buffer.put(endColor.toBytes());
		buffer.put(initColor.toBytes());
		buffer.put(miscByte);
		buffer.put(duration);
		buffer.put(brightness);
		return buffer.array();
	}

}
