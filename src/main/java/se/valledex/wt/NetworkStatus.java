/*
 * Holds the tracker's shared live state: transfer counters, the latest fix, satellite counts, NTP
 * values, signal strength, heart rate, battery, distance and cell id. Every accessor is
 * synchronized on the instance, so the handler callback, phone listener and network task can share
 * one object. Several setters also record SystemClock.elapsedRealtime() as the time of the update.
 * reset restores defaults; MyLocation treats 99 for signal strength and -1 for cell id as unknown.
 */
package se.valledex.wt;

import android.location.Location;
import android.os.SystemClock;

class NetworkStatus {
	private static final String TAG = "NetworkStatus";

	private int transmittedBytes;
	private int transmittedPackets;
	private int transmittedPoints;
	private int droppedPoints;
	private int reTxPoints;
	private Location currentLocation;
	private long currentLocationTimestamp;
	private int numSat;
	private int usedSat;
	private String statusString;
	private long ntpTime;
	private long clockOffset;
	private long ntpTimeReference;
	private long roundTripTime;
	private long adjustBitmap;
	private int signalStrength;
	private long signalStrengthTimestamp;
	private int heartrate;
	private int btDeviceBatteryLevel;
	private long heartrateTimestamp;
	private String btDeviceName;
	private int batteryLevel;
	private long batteryLevelTimestamp;
	private int pressureAccuracy;
	private float pressureValue;
	private long pressureValueTimestamp;
	private long startTime;
	private float distance;
	private int cid;
	private long cidTimestamp;

	private static final float pressureTimeConstant = 0.95f;

	public NetworkStatus() {
		reset();
	}

	/**
	 * Also called by the constructor, so a fresh instance and a reset one start from identical
	 * values.
	 */
	public synchronized void reset() {
		transmittedBytes = 0;
		transmittedPackets = 0;
		transmittedPoints = 0;
		droppedPoints = 0;
		reTxPoints = 0;
		currentLocation = null;
		currentLocationTimestamp = 0;
		numSat = 0;
		usedSat = 0;
		statusString = null;
		ntpTime = 0;
		clockOffset = 0;
		ntpTimeReference = 0;
		roundTripTime = 0;
		adjustBitmap = 0;
		signalStrength = 99;
		signalStrengthTimestamp = 0;
		heartrate = 0;
		btDeviceBatteryLevel = 0;
		heartrateTimestamp = 0;
		btDeviceName = "";
		batteryLevel = 0;
		batteryLevelTimestamp = 0;
		pressureAccuracy = 999;
		pressureValue = 0;
		pressureValueTimestamp = 0;
		startTime = 0;
		distance = 0;
		cid = -1;
		cidTimestamp = 0;
	}

	public synchronized int getTransmittedBytes() { return transmittedBytes; }
	public synchronized void setTransmittedBytes (int transmittedBytes) {
		this.transmittedBytes = transmittedBytes;
	}
	/**
	 * The add methods return the new total, letting a caller update and read the counter in one
	 * locked step.
	 */
	public synchronized int addTransmittedBytes (int addTransmittedBytes) {
		this.transmittedBytes += addTransmittedBytes;
		return this.transmittedBytes;
	}

	public synchronized int getTransmittedPackets() { return transmittedPackets; }
	public synchronized void setTransmittedPackets (int transmittedPackets) {
		this.transmittedPackets = transmittedPackets;
	}
	public synchronized int addTransmittedPackets (int addTransmittedPackets) {
		this.transmittedPackets += addTransmittedPackets;
		return this.transmittedPackets;
	}

	public synchronized int getTransmittedPoints() { return transmittedPoints; }
	public synchronized void setTransmittedPoints (int transmittedPoints) {
		this.transmittedPoints = transmittedPoints;
	}
	public synchronized int addTransmittedPoints (int addTransmittedPoints) {
		this.transmittedPoints += addTransmittedPoints;
		return this.transmittedPoints;
	}

	public synchronized int getDroppedPoints() { return droppedPoints; }
	public synchronized void setDroppedPoints (int droppedPoints) {
		this.droppedPoints = droppedPoints;
	}
	public synchronized int addDroppedPoints (int addDroppedPoints) {
		this.droppedPoints += addDroppedPoints;
		return this.droppedPoints;
	}

	public synchronized int getReTxPoints() { return reTxPoints; }
	public synchronized int addReTxPoints (int addReTxPoints) {
		this.reTxPoints += addReTxPoints;
		return this.reTxPoints;
	}

	public synchronized Location getCurrentLocation() { return currentLocation; }
	/**
	 * The timestamp is the monotonic time since boot at the moment of storing, not the fix's own
	 * time.
	 */
	public synchronized void setCurrentLocation (Location currentLocation) {
		this.currentLocation = currentLocation;
		currentLocationTimestamp = SystemClock.elapsedRealtime();
	}

	public synchronized void setStatusString (String statusString) {
		this.statusString = statusString;
	}
	public synchronized String getStatusString() { return statusString; }

	public synchronized void setNtpVars (long ntpTime, long clockOffset, long ntpTimeReference, long roundTripTime) {
		this.ntpTime = ntpTime;
		this.clockOffset = clockOffset;
		this.ntpTimeReference = ntpTimeReference;
		this.roundTripTime = roundTripTime;
	}
	public synchronized long getNtpTime() { return ntpTime; }
	public synchronized long getClockOffset() { return clockOffset; }
	public synchronized long getNtpTimeReference() { return ntpTimeReference; }
	public synchronized long getRoundTripTime() { return roundTripTime; }

	/**
	 * Acts as a shift register: each call shifts left by one and ORs in the bit, so only the
	 * latest 64 calls are kept. For example, bits 1, 0, 1 give 0b101 = 5.
	 */
	public synchronized void setAdjustBitmap (byte bit) {
		adjustBitmap <<= 1;
		adjustBitmap |= bit;
	}
	public synchronized long getAdjustBitmap() { return adjustBitmap; }

	public synchronized void setSignalStrength (int signalStrength) {
		this.signalStrength = signalStrength;
		signalStrengthTimestamp = SystemClock.elapsedRealtime();
	}
	public synchronized int getSignalStrength() {
		return signalStrength;
	}

	/**
	 * Needs at least 6 bytes. Byte 5 is read unsigned as the heart rate, and the upper nibble of
	 * byte 4 as the device battery level; 0xA3 gives 10.
	 */
	public synchronized void setHeartrate (byte[] valueInt) {
		heartrate = valueInt[5]&0xFF;
		btDeviceBatteryLevel = (valueInt[4]&0xFF)>>4;
		heartrateTimestamp = SystemClock.elapsedRealtime();
	}

	public synchronized int getBatteryLevel() { return batteryLevel; }
	public synchronized void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
		batteryLevelTimestamp = SystemClock.elapsedRealtime();
	}

	/**
	 * Returns the fix's own time, unlike currentLocationTimestamp, and 0 while no fix is stored.
	 * NetworkTask uses it as the base for its retransmit cutoff.
	 */
	public synchronized long getLatestTimestamp() {
		if (currentLocation != null) return currentLocation.getTime();
		return 0;
	}

	public synchronized long getStartTime() {
		return startTime;
	}
	public synchronized void setStartTime() {
		// Marks the session start on the since-boot clock.
		startTime = SystemClock.elapsedRealtime();
	}

	public synchronized float getDistance() {
		return distance;
	}
	/**
	 * Accumulates over the session; only reset clears it.
	 */
	public synchronized void addDistance(float distance) {
		this.distance += distance;
	}

	public synchronized int getNumSat() {
		return numSat;
	}
	public synchronized void setNumSat(int numSat) {
		this.numSat = numSat;
	}
	public synchronized int getUsedSat() {
		return usedSat;
	}
	public synchronized void setUsedSat(int usedSat) {
		this.usedSat = usedSat;
	}

	public synchronized int getCid() { return cid; }
	public synchronized void setCid(int cid) {
		this.cid = cid;
		cidTimestamp = SystemClock.elapsedRealtime();
	}

	/**
	 * Each timestamp stays 0 until its value is first set after a reset.
	 */
	public synchronized long getCurrentLocationTimestamp() { return currentLocationTimestamp; }
	public synchronized long getSignalStrengthTimestamp() { return signalStrengthTimestamp; }
	public synchronized long getBatteryLevelTimestamp() { return batteryLevelTimestamp; }
	public synchronized long getCidTimestamp() { return cidTimestamp; }
};
