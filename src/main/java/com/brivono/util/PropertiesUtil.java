/*
 * Lazily loads config.properties once through getInstance. The Context from the first call only
 * opens the asset and is not kept; Context arguments on later calls are ignored.
 */
package com.brivono.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import android.content.Context;

/**
 * The settings shipped in assets/config.properties.
 */
public class PropertiesUtil {

	private static PropertiesUtil instance;
	private final Properties pro = new Properties();

	private PropertiesUtil(Context context) {
		InputStream is = null;
		try {
			is = context.getAssets().open("config.properties");
			pro.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static synchronized PropertiesUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PropertiesUtil(context);
		}
		return instance;
	}

	public String getAppServer() {
		return pro.getProperty("appserver", "");
	}

	public String getSICode() {
		return pro.getProperty("sicode", "");
	}

	public String getWeather() {
		return pro.getProperty("weather", "");
	}

	public String getXmppHost() {
		return pro.getProperty("xmpphost", "");
	}
}
