/*
 * Stand-in for the set-top box's config service (com.telvivik.config.ConfigManager), which is part
 * of the device firmware and cannot be had here. It holds only the members that this app calls:
 * values are kept per module/section/key, and saveConfig writes them to the properties file named
 * by the system property "com.telvivik.config.file" (read back by getInstance when it exists).
 * Without that property the values stay in memory.
 */
package com.telvivik.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConfigManager {
	public static final String PROP_CONFIG_FILE = "com.telvivik.config.file";

	private static ConfigManager sInstance;
	private final Properties mValues = new Properties();

	private ConfigManager() {
	}

	public static synchronized ConfigManager getInstance() {
		if (sInstance == null) {
			sInstance = new ConfigManager();
			File file = configFile();
			if (file != null && file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					sInstance.mValues.load(in);
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read " + file, e);
				}
			}
		}
		return sInstance;
	}

	public int getIntConfig(String module, String section, String key) {
		try {
			return Integer.parseInt(getStringConfig(module, section, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getStringConfig(String module, String section, String key) {
		return mValues.getProperty(name(module, section, key), "");
	}

	public void setConfig(String module, String section, String key, String value) {
		mValues.setProperty(name(module, section, key), value);
	}

	public void setConfig(String module, String section, String key, int value) {
		setConfig(module, section, key, Integer.toString(value));
	}

	public void saveConfig(boolean sync) {
		File file = configFile();
		if (file == null) {
			return;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			mValues.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}

	private static File configFile() {
		String path = System.getProperty(PROP_CONFIG_FILE);
		return path == null ? null : new File(path);
	}

	private static String name(String module, String section, String key) {
		return module + "/" + section + "/" + key;
	}
}
