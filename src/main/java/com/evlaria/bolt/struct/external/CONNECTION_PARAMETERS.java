/*
 * Holds three connection values that are set once in the constructor and never changed, since
 * there are no setters, and exposes them through getters.
 */
package com.evlaria.bolt.struct.external;

/**
 * Connection parameters read from the device: interval in ms, latency, supervision timeout in ms.
 */
public class CONNECTION_PARAMETERS {

	private float connectionInterval;
	private int latency;
	private int supervision;

	public CONNECTION_PARAMETERS(float connectionInterval, int latency, int supervision) {
		this.connectionInterval = connectionInterval;
		this.latency = latency;
		this.supervision = supervision;
	}

	public float getConnectionInterval() {
		return connectionInterval;
	}

	public int getLatency() {
		return latency;
	}

	public int getSupervision() {
		return supervision;
	}

	@Override
	public String toString() {
		// Values 7.5, 0 and 400 give ".connectionInterval=7.5 .latency=0 .supervision=400".
		return ".connectionInterval=" + connectionInterval + " .latency=" + latency + " .supervision=" + supervision;
	}
}
