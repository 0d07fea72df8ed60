/*
 * Copies radio updates into the shared NetworkStatus: the GSM signal strength on every change, and
 * the cell id only when the reported cell location is a GSM one. Other cell location types are
 * ignored.
 */
package se.valledex.wt;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.gsm.GsmCellLocation;

class MyPhoneStateListener extends PhoneStateListener {
	private final NetworkStatus networkStatus;

	public MyPhoneStateListener (NetworkStatus networkStatus) {
		this.networkStatus = networkStatus;
	}

	@Override
	public synchronized void onSignalStrengthsChanged(SignalStrength signalStrength) {
		int strength = signalStrength.getGsmSignalStrength();
		networkStatus.setSignalStrength(strength);
	}

	@Override
	public synchronized void onCellLocationChanged (CellLocation location) {
		if (location instanceof GsmCellLocation) {
			GsmCellLocation gsmLocation = (GsmCellLocation)location;
			networkStatus.setCid(gsmLocation.getCid());
		}
	}
}
