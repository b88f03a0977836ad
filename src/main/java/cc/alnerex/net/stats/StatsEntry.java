/*
 * One serialized event record: start time, start network and signal level, plus duration and end
 * level, which stay zero until finishEntry sets them.
 */
package cc.alnerex.net.stats;

import java.io.Serializable;

class StatsEntry implements Serializable {
	
	/**
	 * 发生的时间
	 */
	long timestamp;
	/**
	 * 发生所在的信号网络类型
	 */
	short network;
	/**
	 * 发生时的信号强度
	 */
	short signalLevel;
	/**
	 * 持续的时间
	 */
	short elapsedSeconds;
	/**
	 * 结束时的信号强度
	 */
	short endLevel;
	
	StatsEntry(long t, short nw, short sig) {
		timestamp = t;
		network = nw;
		signalLevel = sig;
	}
	
}
