/*
 * Static fields hold one process-wide set of current and previous GPS values. Every user of the
 * class reads and writes the same copy, and the Double fields start out null.
 */
package com.brivono.date;

public class UpGpsDataInfoData {
	private static final long serialVersionUID = 1L;

	public static long curtime;
	public static Double gpslat;
	public static Double gpslng;
	public static float gpsacc;
	public static Double lastgpslat;
	public static Double lastgpslng;
	public static long lasttime;
}
