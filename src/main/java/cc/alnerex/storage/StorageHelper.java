/*
 * Lazily created singleton, guarded by a class-level lock, that returns the absolute path of the
 * shared external storage directory.
 */
package cc.alnerex.storage;

import android.os.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageHelper {
	private static final Logger log = LoggerFactory.getLogger(StorageHelper.class);
	private static StorageHelper instance = null;

	public synchronized static StorageHelper getInstance() {
		if (instance == null) {
			instance = new StorageHelper();
		}
		return instance;
	}

	public String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
