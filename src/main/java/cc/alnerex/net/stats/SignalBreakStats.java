/*
 * Keeps a list of signal-break records across restarts by serializing the whole object into an
 * app-private file. The constructor loads any saved copy. startEntry appends a record, finishEntry
 * fills the duration and end level of the newest one, and save writes the state. toReports turns
 * four or more records into "sig_brk" event maps, then resets, which also deletes the file. Every
 * method that reads or changes the fields holds the instance lock.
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

/**
 * 信号中断统计类<br/>
 * 这是一个thread safe的类
 */
public class SignalBreakStats implements Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(SignalBreakStats.class);
	
	/**
	 * Transient, so save never writes it; an object read back by load has no context, which is why
	 * load copies only the two data fields into this instance.
	 */
	private transient Context context;
	
	/**
	 * 统计数据命中次数, 小于4个时不作处理
	 */
	private ArrayList<StatsEntry> entries;
	/**
	 * Type from the latest startEntry; zero, the value of TelephonyManager.NETWORK_TYPE_UNKNOWN,
	 * after reset or when nothing was loaded.
	 */
	private int networkType;
	
	public SignalBreakStats(Context ctx) {
		this.context = ctx;
		load();
	}
	
	private synchronized void copyFrom(SignalBreakStats its) {
		this.entries = its.entries;
		this.networkType = its.networkType;
	}
	
	private synchronized void load() {
		try {
			FileInputStream fis = context.openFileInput("Q76387uj299923b09K");
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
		
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bis);
			copyFrom((SignalBreakStats) ois.readObject());
			ois.close();
			bis.close();
			
		} catch (IOException e) {
			// A missing file on first run ends here, leaving entries null and networkType zero.
			LOG.warn("stats data file not found when loading " + e);
		} catch (ClassNotFoundException e) {
			LOG.debug("SignalBreakStats class error when loading " + e);
		}
	}
	
	public synchronized void save() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			byte[] data = baos.toByteArray();
			oos.close();
			baos.close();
			
			FileOutputStream fos = context.openFileOutput("Q76387uj299923b09K", Context.MODE_PRIVATE);
			try {
				fos.write(data);
				fos.getFD().sync();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			LOG.debug("SignalBreakStats not found when saving " + e);
		}
	}
	
	/**
	 * Every call appends an entry, and networkType takes the latest value.
	 */
	public synchronized void startEntry(int nwType, long mills, short network, short signalLevel) {
		if (entries == null) {
			entries = new ArrayList<StatsEntry>(4);
		}
		
		networkType = nwType;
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
		// A type change or an unknown type clears the list but keeps networkType, and the file
		// keeps the old data until the next save or reset.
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
		
		// 如果曾经断开过，没有恢复，记录此次失败的持续时间
		int count = entries.size();
		StatsEntry entry = entries.get(count - 1);
		// Only an unfinished record with a non-zero start is filled, so a second call leaves it
		// alone; a start of 2,000,000 and curSecs of 2,003,999 give 3, since the division
		// truncates.
		if (entry.elapsedSeconds == 0 && entry.timestamp != 0) {
			entry.elapsedSeconds = (short) ((curSecs - entry.timestamp) / 1000L);
			entry.endLevel = endLevel;
		}
		
		// Eight records make this return true, while toReports already accepts four.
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
			
			// With fewer than four records nothing is reported and the records are kept.
			if (entries.size() < 4) {
				return null;
			}
		
			reports = new HashMap[entries.size()];
			for (int i = 0; i < entries.size(); i++) {
				StatsEntry entry = entries.get(i);
				reports[i] = new ClientErrorEvent("sig_brk", uid, entry.timestamp / 1000L,
						entry.network, entry.signalLevel, entry.endLevel, entry.elapsedSeconds).getData();
			}
			
			// Resetting inside the same lock means each record is reported once.
			reset();
		}
		
		return reports;
	}
	
	public synchronized void reset() {
		if (entries != null) {
			entries.clear();
			entries = null;
		}
		
		networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		context.getFileStreamPath("Q76387uj299923b09K").delete();	// 清空文件
	}
	
}
