/*
 * Extends a location fix with the used-satellite count, signal strength, cell id and battery level
 * read from NetworkStatus at construction, and packs it into a bit stream. Each value is quantized
 * to a fixed-width integer through offset and scale constants. put writes a flag header and then
 * either signed deltas from the previous point or full absolute values. Deltas are used only when
 * a previous point exists, the time step is short and every delta fits its width. printToFile
 * writes the raw values as one text line.
 */
package se.valledex.wt;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.io.PrintWriter;

public class MyLocation extends Location {
	private final int satellites;
	private final int signalStrength;
	private final boolean signalStrengthIsValid;
	private final int cellId;
	private final boolean cellIdIsValid;
	private final int battery;

	private int timeE;
	private int lonE;
	private int latE;
	private int altitudeE;
	private int bearingE;
	private int hdopE;
	private int sdopE;
	private int satellitesE;
	private int signalStrengthE;
	private boolean deltaValid;
	private int speedE;

	/**
	 * Flag bits in the 5-bit record header; all fit because the largest is 16.
	 */
	public static final byte DELTA_LOCATION_PRESENT = 1;
	public static final byte PRESSURE_PRESENT = 2;
	public static final byte SIGNALSTRENGTH_PRESENT = 4;
	public static final byte CELLID_PRESENT = 8;
	public static final byte HIGH_RES_PRESENT = 16;

	public static final int TIME_BITS = 14;
	public static final double TIME_MIN = 0;
	/**
	 * Time is counted in units of 100 ms (ms times 0.01) and masked to 14 bits, so it wraps every
	 * 16384 units, about 1638 s.
	 */
	public static final double TIME_MAX = ((1<<TIME_BITS)-1) * 100.0;
	public static final double TIME_SCALE = 0.01;

	public static final int LON_BITS = 26;
	public static final double LON_MIN = -180;
	public static final double LON_MAX = 180;
	/**
	 * Maps -180..180 onto 0..2^26-1, about 5.4e-6 degrees per step; longitude 0 encodes as
	 * round(33554431.5) = 33554432.
	 */
	public static final double LON_SCALE = ((1<<LON_BITS)-1)/(LON_MAX - LON_MIN);

	public static final int LAT_BITS = 25;
	public static final double LAT_MIN = -90;
	public static final double LAT_MAX = 90;
	/**
	 * Maps -90..90 onto 0..2^25-1, with the same step size as longitude.
	 */
	public static final double LAT_SCALE = ((1<<LAT_BITS)-1)/(LAT_MAX - LAT_MIN);

	public static final int ALT_BITS = 10;
	public static final double ALT_MIN = -10;
	/**
	 * ALT_MAX is 1023 - 10 = 1013 and the scale works out to exactly 1, so altitude is whole
	 * metres from -10 to 1013.
	 */
	public static final double ALT_MAX = ((1<<ALT_BITS)-1) + ALT_MIN;
	public static final double ALT_SCALE = ((1<<ALT_BITS)-1)/(ALT_MAX - ALT_MIN);

	public static final int SPEED_BITS = 24;
	public static final float SPEED_MIN = 0;
	public static final float SPEED_MAX = 102.3f;
	/**
	 * SPEED_MAX times SPEED_SCALE is about 16777214, just under 2^24, so a clamped speed fits
	 * SPEED_BITS.
	 */
	public static final float SPEED_SCALE = 164000.14f;

	public static final int BEARING_BITS = 8;
	public static final float BEARING_MIN = 0;
	public static final float BEARING_MAX = 360;
	/**
	 * 255 steps over 360 degrees, about 1.41 degrees per step.
	 */
	public static final float BEARING_SCALE = ((1<<BEARING_BITS)-1)/(BEARING_MAX - BEARING_MIN);

	public static final int HDOP_BITS = 24;
	public static final float HDOP_MIN = 0;
	public static final float HDOP_MAX = 255;
	/**
	 * Accuracy is clamped to 255 and spread over the 24-bit range.
	 */
	public static final float HDOP_SCALE = ((1<<HDOP_BITS)-1)/(HDOP_MAX - HDOP_MIN);

	public static final int SDOP_BITS = 24;
	public static final float SDOP_MIN = 0;
	public static final float SDOP_MAX = 255;
	public static final float SDOP_SCALE = ((1<<SDOP_BITS)-1)/(SDOP_MAX - SDOP_MIN);

	public static final int SATELLITES_BITS = 5;
	public static final int SATELLITES_MIN = 0;
	public static final int SATELLITES_MAX = (1<<SATELLITES_BITS)-1;
	public static final float SATELLITES_SCALE = 1;

	public static final int SIGNALSTRENGTH_BITS = 5;
	public static final int SIGNALSTRENGTH_MIN = 0;
	public static final int SIGNALSTRENGTH_MAX = (1<<SIGNALSTRENGTH_BITS)-1;
	public static final float SIGNALSTRENGTH_SCALE = 1;

	public static final int CELLID_BITS = 28;

	public static final int HEADER_BITS = 5;

	public static final int SPEED_DELTA_BITS = 10;
	public static final int SPEED_DELTA_MAX = 1<<(SPEED_DELTA_BITS-1);
	public static final int TIME_DELTA_BITS = 5;
	/**
	 * 32 time units, i.e. 3.2 s; a longer gap forces a full record.
	 */
	public static final long TIME_DELTA_MAX = 1<<TIME_DELTA_BITS;
	public static final int LON_DELTA_BITS = 11;
	/**
	 * Signed delta ranges are [-MAX, MAX-1]: longitude [-1024, 1023], latitude [-512, 511],
	 * altitude [-8, 7], bearing [-128, 127].
	 */
	public static final int LON_DELTA_MAX = 1<<(LON_DELTA_BITS-1);
	public static final int LAT_DELTA_BITS = 11-1;
	public static final int LAT_DELTA_MAX = 1<<(LAT_DELTA_BITS-1);
	public static final int ALT_DELTA_BITS = 5-1;
	public static final int ALT_DELTA_MAX = 1<<(ALT_DELTA_BITS-1);
	public static final int BEARING_DELTA_BITS = 8;
	public static final int BEARING_DELTA_MAX = 1<<(BEARING_DELTA_BITS-1);

	public static final int PRESSURE_BITS = 14;
	public static final float PRESSURE_MIN = 400;
	public static final float PRESSURE_MAX = 1100;
	public static final float PRESSURE_SCALE = ((1<<PRESSURE_BITS)-1)/(PRESSURE_MAX - PRESSURE_MIN);
	public static final int PRESSURE_DELTA_BITS = 5;
	public static final int PRESSURE_DELTA_MAX = 1<<(PRESSURE_DELTA_BITS-1);

	/**
	 * Stamps the point with the current wall-clock time and makes it the current location in
	 * NetworkStatus.
	 */
	public MyLocation(NetworkStatus networkStatus) {
		super(new Location(LocationManager.PASSIVE_PROVIDER));
		setTime(System.currentTimeMillis());
		networkStatus.setCurrentLocation(this);
		networkStatus.getCurrentLocationTimestamp();
		satellites = networkStatus.getUsedSat();

		signalStrength = networkStatus.getSignalStrength();
		// 99 and -1 are the values NetworkStatus.reset uses for unknown signal strength and cell
		// id.
		signalStrengthIsValid = signalStrength != 99;
		cellId = networkStatus.getCid();
		cellIdIsValid = cellId != -1;

		battery = networkStatus.getBatteryLevel();
	}

	public MyLocation(Location l, NetworkStatus networkStatus) {
		super(l);
		networkStatus.getCurrentLocationTimestamp();
		satellites = networkStatus.getUsedSat();

		signalStrength = networkStatus.getSignalStrength();
		signalStrengthIsValid = signalStrength != 99;
		cellId = networkStatus.getCid();
		cellIdIsValid = cellId != -1;

		battery = networkStatus.getBatteryLevel();
	}

	/**
	 * Points must be written in order, with prev being the point put just before into the same
	 * buffer, because the delta path reads prev's encoded fields, which only prev's own put sets.
	 */
	public void put (MyBitBuffer buf, MyLocation prev) {
		timeE = (int) Math.round(TIME_SCALE * (getTime() - TIME_MIN)) & ((1<<TIME_BITS)-1);

		lonE = (int) Math.round(LON_SCALE * (getLongitude() - LON_MIN));

		latE = (int) Math.round(LAT_SCALE * (getLatitude() - LAT_MIN));

		// Altitude is clamped to ALT_MIN..ALT_MAX before scaling so it stays within 10 bits.
		altitudeE = (int) Math.round(ALT_SCALE * (Math.min(Math.max(getAltitude(), ALT_MIN), ALT_MAX) - ALT_MIN));

		speedE = Math.round(SPEED_SCALE * (Math.min(getSpeed(), SPEED_MAX) - SPEED_MIN));

		bearingE = Math.round(BEARING_SCALE * (getBearing() - BEARING_MIN));

		hdopE = Math.round(HDOP_SCALE * (Math.min(getAccuracy(), HDOP_MAX) - HDOP_MIN));

		// Speed accuracy is read only on API 26 and later when present. Otherwise the value just
		// below SDOP_MAX is written, which encodes to 16777214.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasSpeedAccuracy())
			sdopE = Math.round(SDOP_SCALE * (getSpeedAccuracyMetersPerSecond() - SDOP_MIN));
		else
			sdopE = Math.round(SDOP_SCALE * (SDOP_MAX-0.00001f - SDOP_MIN));

		satellitesE = satellites;
		// More than 31 used satellites is written as 31.
		if (satellitesE > SATELLITES_MAX) satellitesE = SATELLITES_MAX;

		signalStrengthE = signalStrength;

		deltaValid = (prev != null);
		if (prev != null) {
			// Compares unmasked time units, so the 14-bit wrap cannot hide a gap of 3.2 s or more.
			if (Math.round(TIME_SCALE * (getTime() - TIME_MIN)) - Math.round(TIME_SCALE * (prev.getTime() - TIME_MIN)) >= TIME_DELTA_MAX) deltaValid = false;
		}
		// Masked difference survives the wrap: timeE 2 after 16383 gives (2 - 16383) & 31 = 3.
		int timeDelta = (prev == null) ? 0 : ((timeE - prev.timeE) & ((1<<TIME_DELTA_BITS)-1));
		int lonDelta = (prev == null) ? 0 : (lonE - prev.lonE);
		if ((lonDelta < -LON_DELTA_MAX) || (lonDelta >= LON_DELTA_MAX)) deltaValid = false;
		int latDelta = (prev == null) ? 0 : (latE - prev.latE);
		if ((latDelta < -LAT_DELTA_MAX) || (latDelta >= LAT_DELTA_MAX)) deltaValid = false;
		int altDelta = (prev == null) ? 0 : (altitudeE - prev.altitudeE);
		if ((altDelta < -ALT_DELTA_MAX) || (altDelta >= ALT_DELTA_MAX)) deltaValid = false;
		int bearingDelta = (prev == null) ? 0 : (bearingE - prev.bearingE);
		if ((bearingDelta < -BEARING_DELTA_MAX) || (bearingDelta >= BEARING_DELTA_MAX)) deltaValid = false;

		// HIGH_RES_PRESENT is always set.
		byte header = HIGH_RES_PRESENT;
		if (deltaValid) header |= DELTA_LOCATION_PRESENT;
		if (signalStrengthIsValid) header |= SIGNALSTRENGTH_PRESENT;
		// The cell id goes out on the first point and, after that, when it becomes known or changes.
		if (cellIdIsValid && (prev == null || !prev.cellIdIsValid || prev.cellId != cellId)) header |= CELLID_PRESENT;
		buf.uput(header, HEADER_BITS);

		if (deltaValid) {
			buf.uput(timeDelta, TIME_DELTA_BITS);
			buf.sput(lonDelta, LON_DELTA_BITS);
			buf.sput(latDelta, LAT_DELTA_BITS);
			buf.sput(altDelta, ALT_DELTA_BITS);
			buf.uput(speedE, SPEED_BITS);
			buf.sput(bearingDelta, BEARING_DELTA_BITS);
			buf.uput(hdopE, HDOP_BITS);
			buf.uput(sdopE, SDOP_BITS);
			buf.uput(satellitesE, SATELLITES_BITS);
			if ((header & SIGNALSTRENGTH_PRESENT) != 0) {
				buf.uput(signalStrengthE, SIGNALSTRENGTH_BITS);
			}
			if ((header & CELLID_PRESENT) != 0) {
				buf.uput(cellId, CELLID_BITS);
			}
			// Rebuilds the stored encoded values from prev plus each delta. For time this skips
			// the 14-bit mask, so 16383 plus delta 3 is stored as 16386, not 2.
			timeE = prev.timeE + timeDelta;
			lonE = prev.lonE + lonDelta;
			latE = prev.latE + latDelta;
			altitudeE = prev.altitudeE + altDelta;
			bearingE = prev.bearingE + bearingDelta;
		} else {
			buf.uput(timeE, TIME_BITS);
			buf.uput(lonE, LON_BITS);
			buf.uput(latE, LAT_BITS);
			buf.uput(altitudeE, ALT_BITS);
			buf.uput(speedE, SPEED_BITS);
			buf.uput(bearingE, BEARING_BITS);
			buf.uput(hdopE, HDOP_BITS);
			buf.uput(sdopE, SDOP_BITS);
			buf.uput(satellitesE, SATELLITES_BITS);
			if ((header & SIGNALSTRENGTH_PRESENT) != 0) {
				buf.uput(signalStrengthE, SIGNALSTRENGTH_BITS);
			}
			if ((header & CELLID_PRESENT) != 0) {
				buf.uput(cellId, CELLID_BITS);
			}
		}
	}

	/**
	 * Does nothing without a writer. Otherwise it prints the raw, unquantized values on one line.
	 */
	public void printToFile (PrintWriter printWriter) {
		if (printWriter == null) return;
		printWriter.printf("%d %9.5f %10.5f %5.1f %4.1f %5.1f %5.1f %2d %2d %9d %3d%n",
				getTime(),
				getLongitude(), getLatitude(), getAltitude(), getSpeed(), getBearing(), getAccuracy(),
				satellites, signalStrength,
				cellId, battery);
	}
}
