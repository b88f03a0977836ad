package cc.alnerex.avatar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryCache {
	private static final Logger logger = LoggerFactory.getLogger(MemoryCache.class);

	private LruCache<String, Bitmap> cache;

	private MemoryCache(float percent) {
		initCache(percent);
	}

	/**
	 * Capacity is in kilobytes to match sizeOf. Example: 0.25 with a 268435456-byte heap gives
	 * 0.25 * 268435456 / 1024 = 65536 KB.
	 */
	public static int cacheSizeKb(float percent) {
		if (percent < 0.05f || percent > 0.8f) {
			throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
					+ "between 0.05 and 0.8 (inclusive)");
		}
		return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}

	public static int getByteCount(Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	/**
	 * Found by tag and retained, so the fragment and its cache survive activity recreation.
	 */
	public static RetainedFragment getRetainedFragment(FragmentManager fm) {
		// Search for the retained fragment
		RetainedFragment mRetainFragment = (RetainedFragment) fm
				.findFragmentByTag(MemoryCache.class.getSimpleName());

		// If the fragment is null, it does not exist
		if (mRetainFragment == null) {
			// Creates a new instance
			mRetainFragment = new RetainedFragment();
			fm.beginTransaction().add(mRetainFragment, MemoryCache.class.getSimpleName())
					.commitAllowingStateLoss();
		}
		return mRetainFragment;
	}

	/**
	 * percent applies only when the cache is first created; later calls return the existing cache
	 * whatever they pass.
	 */
	public static MemoryCache getInstance(FragmentManager fm, float percent) {
		RetainedFragment mRetainFragment = getRetainedFragment(fm);
		MemoryCache mCache = (MemoryCache) mRetainFragment.getData();

		if (mCache == null) {
			mCache = new MemoryCache(percent);
			mRetainFragment.setData(mCache);
		}
		return mCache;
	}

	private void initCache(float percent) {
		final int cacheSize = cacheSizeKb(percent);
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return entrySize(key, bitmap);
			}

			protected int entrySize(String key, Bitmap bitmap) {
				final int bitmapSize = getByteCount(bitmap) / 1024;
				// Entries under 1 KB count as 1, so a 600-byte bitmap still uses capacity.
				return bitmapSize == 0 ? 1 : bitmapSize;
			}
		};
	}

	public Bitmap get(String key) {
		Bitmap bitmap = null;
		if (cache != null) {
			bitmap = cache.get(key);
			if (bitmap != null) {
				return bitmap;
			}
		}
		return null;
	}

	public void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}

		// An existing entry for the key is never replaced.
		if (cache != null && cache.get(key) == null) {
			cache.put(key, bitmap);
		}
	}


	public static class RetainedFragment extends Fragment {
		private Object data;

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retain this fragment when activity is re-initialized
			setRetainInstance(true);
		}
	}
}
