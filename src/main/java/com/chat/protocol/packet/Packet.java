/*
 * Base of every packet: an id, a type code set by subclasses (-1 otherwise), a creation timestamp
 * and a map of named values. Commands fill the map with putValue, and the typed getters read it
 * back, returning null or 0 instead of failing.
 */
package com.chat.protocol.packet;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public abstract class Packet implements Serializable {
	@SerializedName("id")
	protected long id;
	@SerializedName("type")
	protected int type = -1;
	@SerializedName("data")
	protected Map<String, Object> data = new HashMap<String, Object>(5); 
	@SerializedName("timestamp")
	protected Date timestamp = new Date();
	
	protected Packet() {}
	
	protected Packet(int type) {
		this();
		this.type = type;
	}
	
	public long getId() {
		return id;
	}
	
	public Object getValue(String key) {
		return data.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getValueAs(String key, Class<T> clazz) {
		Object o = getValue(key);
		if (o == null) return null;
		// A value of another class gives null, e.g. getString on an Integer entry returns null
		// rather than throwing.
		if (!clazz.isInstance(o)) return null;
		return (T)o;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void putValue(String key, Object value) {
		data.put(key, value);
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getString(String key) {
		return getValueAs(key, String.class);
	}
	
	public Date getTimestamp() {
		return timestamp;
	}

	public int getType() {
		return type;
	}
	
	public int getInt(String key) {
		Number value = getValueAs(key, Number.class);
		// Any Number is accepted and truncated, e.g. a stored 3.0 gives 3; an absent or
		// non-numeric entry gives 0.
		return value == null ? 0 : value.intValue();
	}
	
	/**
	 * Returns the map itself, so changes to it change the packet.
	 */
	public Map<String, Object> getData() {
		return data;
	}

	@Override
	public String toString() {
		return MessageFormat.format("id:{0,number, #} type:{1} data:{2} time:{3, time,yyyy-MM-dd hh:mm:ss.SSSS}", 
				id, type, data, timestamp);
	}
}
