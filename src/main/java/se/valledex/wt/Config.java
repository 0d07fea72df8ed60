/*
 * Compile-time switches for collecting phone signal strength and battery charge.
 */
package se.valledex.wt;

public class Config {
    public static final boolean SIGNAL_STRENGTH = true;
    public static final boolean BATTERY = true;
}
