/*
 * Built only by fromScanResult, from one scan result, with the sighting time stamped while
 * parsing. BeaconManager uses key() to match sightings and seenTime for its exit check.
 */
package com.jalvenor.beacon.support;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.UUID;

/** One heard iBeacon advertisement: who sent it, how strong it was and how far it seems. */
public class IBeacon {
	private String address;
	private String uuid;
	private int major;
	private int minor;
	private int measuredPower;
	private int rssi;
	long seenTime;

	/**
	 * The iBeacon frame is the manufacturer data of Apple's company id 0x004C: type 0x02, length
	 * 0x15, then a 16-byte proximity UUID, major, minor (big-endian) and the measured power (the
	 * RSSI at 1 m, signed). Anything else gives null.
	 */
	static IBeacon fromScanResult(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		byte[] d = record == null ? null : record.getManufacturerSpecificData(0x004C);
		// 23 bytes are the type and length bytes plus 16 + 2 + 2 + 1.
		if (d == null || d.length < 23 || d[0] != 0x02 || d[1] != 0x15)
			return null;
		// Reads the 21 bytes after those two; a ByteBuffer is big-endian by default.
		ByteBuffer bb = ByteBuffer.wrap(d, 2, 21);
		IBeacon b = new IBeacon();
		b.address = result.getDevice().getAddress();
		b.uuid = new UUID(bb.getLong(), bb.getLong()).toString();
		// Masking makes the shorts unsigned: bytes FF FE read as -2 and become 65534.
		b.major = bb.getShort() & 0xffff;
		b.minor = bb.getShort() & 0xffff;
		b.measuredPower = bb.get();
		b.rssi = result.getRssi();
		b.seenTime = SystemClock.elapsedRealtime();
		return b;
	}

	/**
	 * The address is not part of the key, so devices sending the same uuid, major and minor count
	 * as one beacon.
	 */
	String key() {
		return uuid + ":" + major + ":" + minor;
	}

	public String getBluetoothAddress() {
		return address;
	}

	public String getProximityUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}

	/** Distance in metres, log-distance path loss with exponent 2 from the measured power. */
	public double getAccuracy() {
		// Example: measured power -59 and rssi -79 give 10^(20/20) = 10 m; rssi -59 gives 1 m.
		return Math.pow(10, (measuredPower - rssi) / 20.0);
	}
}
