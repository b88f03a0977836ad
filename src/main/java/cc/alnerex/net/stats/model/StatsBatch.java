/*
 * Wraps stats items so Gson writes them as a JSON object with one key, items.
 */
package cc.alnerex.net.stats.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StatsBatch implements Serializable {

	@SerializedName("items")
	private StatsItem[] items;

	public StatsBatch(StatsItem[] items) {
		this.items = items;
	}

}
