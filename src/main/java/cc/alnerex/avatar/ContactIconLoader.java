package cc.alnerex.avatar;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import cc.alnerex.ui.ContactIcon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads contact icons into indexed slots of a ContactIcon in the background, using the shared
 * MemoryCache once initCache has set it.
 */
public class ContactIconLoader {
	private static final Logger logger = LoggerFactory.getLogger(ContactIconLoader.class);
	
	private Resources resources;
	private boolean useCache = true;
	
	private MemoryCache cache;
	
	private Bitmap loadingBitmap;
	
	private boolean paused = false;
	final private Object pauseLock = new Object();

	private Context context;
	
	public ContactIconLoader(Context context) {
		this.context = context;
		this.resources = context.getResources();
	}
	
	/**
	 * Placeholder that remembers which task is loading its slot; the weak reference keeps the view
	 * from holding a finished task alive.
	 */
	private static class CacheDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskRef;

		public CacheDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskRef = new WeakReference<BitmapWorkerTask>(task);
		}

		public BitmapWorkerTask getTask() {
			return taskRef.get();
		}
	}

	public static void cancelLoading(ContactIcon imageView) {
		List<BitmapWorkerTask> tasks = getTasks(imageView);
		if (tasks != null) {
			for (BitmapWorkerTask task : tasks) {
				task.cancel(true);				
			}
		}
	}

	/*
	 * Returns the {@link BitmapWorkerTask} associated with the drawable at the given index of a {@link ContactIcon}.
	 */
	private static BitmapWorkerTask getTask(ContactIcon imageView, int index) {
		if (imageView != null) {
			final BitmapDrawable drawable = imageView.getBitmapDrawable(index);

			if (drawable instanceof CacheDrawable) {
				return ((CacheDrawable)drawable).getTask();
			}
		}

		return null;
	}
	
	private static List<BitmapWorkerTask> getTasks(ContactIcon imageView) {
		if (imageView != null) {
			final BitmapDrawable[] drawables = imageView.getBitmapDrawables();
			List<BitmapWorkerTask> tasks = new ArrayList<BitmapWorkerTask>();
			for (BitmapDrawable drawable : drawables) {
				if (drawable instanceof CacheDrawable) {
					tasks.add(((CacheDrawable)drawable).getTask());
				}
			}
		}
		return null;
	}

	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(resources, resId);
	}

	public void initCache(FragmentManager fm, float memCacheSizePercent) {
		cache = MemoryCache.getInstance(fm, memCacheSizePercent);
	}
	
	/**
	 * A cache hit is shown at once. On a miss, the placeholder carrying the new task is put in the
	 * slot before execute, so the task can later match itself against that slot.
	 */
	public void load(ContactIcon imageView, String id, int size, int index) {
		imageView.getIconSize(size);
		Bitmap bitmap = null;
		
		if (cache != null) {
			bitmap = cache.get(String.valueOf(id));
		}
		
		if (bitmap != null) {
			// Bitmap found in memory cache
			imageView.setBitmapDrawable(index, new BitmapDrawable(resources, bitmap));
		} else {
			cancelLoading(imageView);
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			final CacheDrawable drawable = new CacheDrawable(resources, loadingBitmap, task);
			imageView.setBitmapDrawable(index, drawable);
			// loadBitmap reads params[0] as the key and params[1] as the slot index; keep this
			// order.
			task.execute(id, index);
		}
	}
	
	/**
	 * Unpausing wakes every waiting task.
	 */
	public void setPaused(boolean pause) {
		synchronized (pauseLock) {
			paused = pause;
			if (!paused) {
				pauseLock.notifyAll();
			}
		}
	}
	
	private class BitmapWorkerTask extends AsyncTask<Object, Integer, Bitmap> {
		private String key; 
		
		private int position;
		
		private final WeakReference<ContactIcon> iconRef;
		 
		public BitmapWorkerTask(ContactIcon imageView) {
			this.iconRef = new WeakReference<ContactIcon>(imageView);
		}

		
		/**
		 * Returns the icon only while its slot still holds this task's placeholder; after a newer
		 * load replaces it, or the view is collected, the result is dropped.
		 */
		private ContactIcon getIcon() {
			ContactIcon imageView = iconRef.get();
			final BitmapWorkerTask bitmapWorkerTask = getTask(imageView, position);
			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
		
		protected Bitmap loadBitmap(Object... params) {
			key = (String) params[0];
			position = Integer.class.cast(params[1]);
			
			// Wait here if work is paused and the task is not cancelled
			synchronized (pauseLock) {
				// cancel(true) interrupts this wait; the loop then sees isCancelled and exits.
				while (paused && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {}
				}
			}
			
			Bitmap bitmap = null;
			logger.debug("BitmapWorkerTask isCancelled " + isCancelled() + " " + getIcon() + " " + cache + " " + key);
			if (!isCancelled() && getIcon() != null) {
				bitmap = getIcon().loadBitmap(key);
			}
			
			if (bitmap != null && cache != null) {
				cache.put(key, bitmap);
			}
			return bitmap;
		}
		
		protected void showBitmap(Bitmap bitmap) {
			// A cancelled task never draws, even if its bitmap loaded.
			if (isCancelled()) {
				logger.debug("BitmapWorkerTask onPostExecute isCancelled");
				bitmap = null;
			}
			
			final ContactIcon imageView = getIcon();
			if (bitmap != null && imageView != null) {
				imageView.putBitmapDrawable(position, new BitmapDrawable(resources, bitmap));
			}
		}
		
		protected void handleCancelled(Bitmap bitmap) {
			super.onCancelled(bitmap);
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			return loadBitmap(params);
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			handleCancelled(bitmap);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}
	}

}
