// Stand-in for the Baidu map SDK's offline package state: status 1 downloading, 4 finished.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int FINISHED = 4;

	public int cityID;
	public String cityName;
	public int ratio;
	public int status;
}
