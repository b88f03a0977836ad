package cc.alnerex.avatar;

import android.content.Context;

import cc.alnerex.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings persisted as one Java-serialized object in a private app file; loaded on construction
 * and written back by save.
 */
public class SystemConfig implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(SystemConfig.class);
	
	private transient Context context;
	
	public int version = 1;

	public boolean notifyEnabled;
	public long lastCheckTime;
	
	public boolean wifiOnly;
	public boolean autoDownload;

	public boolean contactSync;
	public boolean debugMode;
	public boolean locked;
	
	public int retryCount;
	public boolean failed;
	public String token;
	
	public long lastSyncTime;
	public long requestCount;
	
	/**
	 * If the file is missing or unreadable, the field defaults stay.
	 */
	public SystemConfig(Context context) {
		this.context = context;
		load();
	}
	
	/**
	 * Every persisted field must be listed here, or its saved value is lost on load. context is
	 * transient and never copied.
	 */
	synchronized private void copyFrom(SystemConfig systemConfig) {
		this.version = systemConfig.version;
		this.notifyEnabled = systemConfig.notifyEnabled;
		this.lastCheckTime = systemConfig.lastCheckTime;
		this.wifiOnly =systemConfig.wifiOnly;
		this.autoDownload = systemConfig.autoDownload;
		this.contactSync = systemConfig.contactSync;
		this.debugMode = systemConfig.debugMode;
		this.locked = systemConfig.locked;
		this.retryCount = systemConfig.retryCount;
		this.token = systemConfig.token;
		this.failed = systemConfig.failed;
		this.lastSyncTime = systemConfig.lastSyncTime;
		this.requestCount = systemConfig.requestCount;
	}
	
	synchronized private void load() {
		try {
			FileInputStream fileInput = context.openFileInput("O231D87^dQx8Z32");
			byte[] buffer = new byte[fileInput.available()];
			fileInput.read(buffer);
			fileInput.close();
			ByteArrayInputStream arrayInput = new ByteArrayInputStream(buffer);
			ObjectInputStream objectInput = new ObjectInputStream(arrayInput);
			SystemConfig systemConfig = (SystemConfig) objectInput.readObject();
			copyFrom(systemConfig);
			objectInput.close();
			arrayInput.close();
		} catch (IOException e) {
			logger.warn("system config file not found when loading " + e);
		} catch (ClassNotFoundException e) {
			logger.debug("CheckSystemConfigFunction class error when loading " + e);
		}
	}
	
	// true if lastCheckTime lies within the next three minutes
	public boolean isFresh() {
		// 180000 ms is three minutes; both ends are exclusive, so a delta of exactly 0 or 180000
		// is not fresh.
		long delta = lastCheckTime - TimeUtils.bootTimeMillis();
		return delta > 0 && delta < 180000L;
	}
	
	/**
	 * Clears retry state and token without saving; returns this so save can be chained.
	 */
	synchronized public SystemConfig reset() {
		retryCount = 0;
		failed = false;
		token = null;
		return this;
	}
	
	synchronized public SystemConfig resetRequestCount() {
		requestCount = 0;
		return this;
	}

	
	synchronized public void save() {
		try {
			ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
			ObjectOutputStream objectOutput = new ObjectOutputStream(arrayOutput);
			objectOutput.writeObject(this);
			byte[] data = arrayOutput.toByteArray();
			objectOutput.close();
			arrayOutput.close();
			
			// MODE_PRIVATE replaces the previous contents; sync forces the bytes to storage before
			// close.
			FileOutputStream fos = context.openFileOutput("O231D87^dQx8Z32", Context.MODE_PRIVATE);
			try {
				fos.write(data);
				fos.getFD().sync();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			logger.debug("system config file not found when saving " + e);
		}
	}
}
