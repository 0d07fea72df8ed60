/*
 * Wraps the shared preferences and returns checked, converted settings: a missing, out-of-range or
 * wrongly typed identity or port gives -1, and the interval strings, stored in seconds, come back
 * in milliseconds.
 */
package se.valledex.wt;

import android.content.SharedPreferences;

class CookedSettings {

    SharedPreferences prefs;

    public CookedSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public long getIdentity() {
        long l = 0;
        boolean b = false;
        try {
            l = prefs.getLong("identity", 0);
            b = true;
        } catch (Exception e) {
        }
        return l >= 1 && b ? l : -1;
    }

    public String getHostname() {
        return prefs.getString("hostname", "localhost");
    }

    /**
     * Any value outside 1..65535, including the default 0, or a stored value of another type gives
     * -1.
     */
    public int getPortnumber() {
        int i = 0;
        boolean b = false;
        try {
            i = prefs.getInt("portnumber", 0);
            b = true;
        } catch (Exception e) {
        }
        return i >= 1 && i <= 65535 && b ? i : -1;
    }

    public int getSendInterval() {
        // Example: the default "5" becomes 5000 ms; a non-numeric string makes parseInt throw
        // NumberFormatException out of this method.
        return (Integer.parseInt(prefs.getString("sendInterval", "5"))) * 1000;
    }

    public int getGpsUpdateInterval() {
        return (Integer.parseInt(prefs.getString("gpsUpdateInterval", "1"))) * 1000;
    }

    public boolean isSaveToFile() {
        return prefs.getBoolean("saveToFile", false);
    }

    public boolean isSendToServer() {
        return prefs.getBoolean("sendToServer", false);
    }
}
