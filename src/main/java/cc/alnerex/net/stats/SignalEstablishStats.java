/*
 * Records signal-establish events in a list kept across restarts as a Java-serialized copy of this
 * object in its own app-private file. It follows the same cycle as SignalBreakStats: load in the
 * constructor, startEntry to add, finishEntry to close the newest record, save to persist, and
 * toReports to emit "sig_estb" event maps once at least four records exist, clearing the state and
 * file afterwards.
 */
package cc.alnerex.net.stats;

import android.content.Context;
import android.telephony.TelephonyManager;

import cc.alnerex.analytics.ClientErrorEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalEstablishStats implements Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(SignalEstablishStats.class);
	
	/**
	 * Not serialized; load therefore copies fields from the object it reads instead of using that
	 * object, so this instance keeps its context.
	 */
	private transient Context context;
	
	/**
	 * 统计数据命中次数, 小于4个时不作处理
	 */
	private ArrayList<StatsEntry> entries;
	private int networkType;

	public SignalEstablishStats(Context ctx) {
		this.context = ctx;
		load();
	}
	
	private synchronized void copyFrom(SignalEstablishStats its) {
		this.entries = its.entries;
		this.networkType = its.networkType;
	}
	
	private synchronized void load() {
		try {
			// Throws when the file is absent, which the IOException handler below logs as a
			// warning.
			FileInputStream fis = context.openFileInput("Q32187uj24323b09o");
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
		
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bis);
			copyFrom((SignalEstablishStats) ois.readObject());
			ois.close();
			bis.close();
			
		} catch (IOException e) {
			LOG.warn("stats data file not found when loading " + e);
		} catch (ClassNotFoundException e) {
			LOG.debug("SignalEstablishStats class error when loading " + e);
		}
	}
	
	public synchronized void save() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The object is serialized into memory first, so the file is opened, and its old
			// contents replaced, only once the bytes exist; a serialization error leaves the old
			// file in place.
			oos.writeObject(this);
			byte[] data = baos.toByteArray();
			oos.close();
			baos.close();
			
			FileOutputStream fos = context.openFileOutput("Q32187uj24323b09o", Context.MODE_PRIVATE);
			try {
				fos.write(data);
				fos.getFD().sync();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			LOG.debug("SignalEstablishStats not found when saving " + e);
		}
	}
	
	/**
	 * Always appends.
	 */
	public synchronized void startEntry(int nwType, long mills, short network, short signalLevel) {
		// Created lazily because a fresh or reset instance has entries null.
		if (entries == null) {
			entries = new ArrayList<StatsEntry>(4);
		}
		
		this.networkType = nwType;
		entries.add(new StatsEntry(mills, network, signalLevel));
	}
	
	/**
	 * 记录最近一条未结束记录的持续时间和结束时的信号强度
	 * 
	 * @param nwType
	 * @param endLevel
	 * @param curSecs
	 * @return true表明已记录至少8次
	 */
	public synchronized boolean finishEntry(int nwType, short endLevel, long curSecs) {
		// Zero, the unknown type, is what a fresh or reset instance holds, so finishEntry before
		// any startEntry also clears and returns false.
		if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN
				|| networkType != nwType) {
			// 网络类型不符时丢弃已记录的数据
			if (entries != null) {
				entries.clear();
			}
			return false;
		}
		
		if (entries == null || entries.size() == 0) {
			return false;
		}
		
		// 如果曾经连接过，没有恢复，记录此次失败的持续时间
		int count = entries.size();
		StatsEntry entry = entries.get(count - 1);
		if (entry.elapsedSeconds == 0 && entry.timestamp != 0) {
			// The time arguments are milliseconds, as in SignalBreakStats: a start of 1,000,000 and
			// curSecs of 1,045,500 give 45. The short cast wraps past 32767 seconds.
			entry.elapsedSeconds = (short) ((curSecs - entry.timestamp) / 1000L);
			entry.endLevel = endLevel;
		}
		
		// True from the eighth record on; the list isn't trimmed here, so it keeps growing until
		// toReports or reset.
		if (count >= 8) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @param uid 用户ID
	 * @return 返回一组Report， 收集数据不足时，返回null
	 */
	public HashMap[] toReports(int uid) {
		HashMap[] reports;
		synchronized (this) {
			if (entries == null || entries.size() == 0) {
				return null;
			}
			
			if (entries.size() < 4) {
				return null;
			}
		
			reports = new HashMap[entries.size()];
			for (int i = 0; i < entries.size(); i++) {
				StatsEntry entry = entries.get(i);
				// Milliseconds become whole seconds for the event: a timestamp of 1,045,500 gives
				// 1045.
				reports[i] = new ClientErrorEvent("sig_estb", uid, entry.timestamp / 1000L,
						entry.network, entry.signalLevel, entry.endLevel, entry.elapsedSeconds).getData();
			}
			
			reset();
		}
		
		return reports;
	}
	
	/**
	 * Also called inside toReports; entries becomes null, so the next startEntry builds a new
	 * list.
	 */
	public synchronized void reset() {
		if (entries != null) {
			entries.clear();
			entries = null;
		}
		
		networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		
		// Removing the file means a later constructor finds nothing to load.
		context.getFileStreamPath("Q32187uj24323b09o").delete();	// 清空文件
	}
	
}
