/*
 * Holds BLE connection parameters and packs them into the 8-byte array that toData returns. The
 * intervals are floats in milliseconds, and latency and supervision are integers. Latency and
 * supervision are clamped to 0..65535 on construction; the intervals are kept as given and only
 * converted when packed.
 */
package com.evlaria.bolt.struct.external;

import com.evlaria.bolt.utilities.ByteUtils;

public class CONNECTION_PARAMETERS_REQUEST {

	/**
	 * Preset for a long connection: the 187.5 and 201.25 ms intervals pack to 150 and 161 units,
	 * latency is 4, and supervision 5000 packs to 500.
	 */
	public static CONNECTION_PARAMETERS_REQUEST LONG_CONNECTION_CONFIG = new CONNECTION_PARAMETERS_REQUEST(187.5F,
			201.25F, 4, 5000);

	private float minConnectionInterval;
	private float maxConnectionInterval;
	private int latency;
	private int supervision;

	public CONNECTION_PARAMETERS_REQUEST(float minConnectionInterval, float maxConnectionInterval, int latency,
			int supervision) {
		this.minConnectionInterval = minConnectionInterval;
		this.maxConnectionInterval = maxConnectionInterval;
		this.latency = ByteUtils.clampToUnsignedShort(latency);
		this.supervision = ByteUtils.clampToUnsignedShort(supervision);
	}

	public float getMinConnectionInterval() {
		return minConnectionInterval;
	}

	public float getMaxConnectionInterval() {
		return maxConnectionInterval;
	}

	public int getLatency() {
		return latency;
	}

	public int getSupervision() {
		return supervision;
	}

	public byte[] toData() {
		// Intervals are divided into 1.25 ms units and truncated, so 201.25 gives 161 (bytes 0xA1,
		// 0x00). The array starts with max, then min, each little-endian, followed by latency and
		// supervision.
		int iMaxConnectionInterval = (int) (this.maxConnectionInterval / 1.25f);
		int iMinConnectionInterval = (int) (this.minConnectionInterval / 1.25f);
		// supervision is sent in units of 10, little-endian
		byte dataSupervision0 = (byte) (supervision / 10 & 0xFF);
		byte dataSupervision1 = (byte) ((supervision / 10 >> 8) & 0xFF);
		return new byte[] { (byte) (iMaxConnectionInterval & 0xFF), (byte) ((iMaxConnectionInterval >> 8) & 0xFF),
				(byte) (iMinConnectionInterval & 0xFF), (byte) ((iMinConnectionInterval >> 8) & 0xFF),
				(byte) (latency & 0xFF), (byte) ((latency >> 8) & 0xFF), dataSupervision0, dataSupervision1 };
	}

	@Override
	public String toString() {
		return ".minConnectionInterval=" + minConnectionInterval + " .maxConnectionInterval=" + maxConnectionInterval
				+ " .latency=" + latency + " .supervision=" + supervision;
	}
}
