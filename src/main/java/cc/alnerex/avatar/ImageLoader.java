/*
 * Loads images named by URI strings into ImageViews without blocking the UI thread, using an
 * optional memory cache keyed by the URI string. load either shows a cached bitmap at once, or
 * cancels the view's previous task, puts a placeholder AsyncDrawable that weakly holds a new
 * BitmapWorkerTask into the view, and runs that task. The task waits on lock while the loader is
 * paused, decodes a downsampled and orientation-corrected bitmap with decodeSampledBitmap, caches
 * it and hands it to applyBitmap. The drawable-to-task link is how a task finds out whether its
 * view has since been given other work; init must run first for any caching to happen.
 */
package cc.alnerex.avatar;

import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Images;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using a memory cache, running the work in a background
 * thread and setting a placeholder image.
 */
public class ImageLoader {

	private static final Logger logger = LoggerFactory.getLogger(ImageLoader.class);
	
	// Default placeholder image
	private Bitmap placeholder;
	/**
	 * Set only by init; while it is null, load never finds a cached bitmap and finished tasks
	 * store nothing.
	 */
	private MemoryCache cache;
	// background fade show
	private boolean crossFade=false;
	private Context context;
	private Resources resources;
	/**
	 * While this is true, worker tasks block on lock before decoding; onCancelled notifies lock so
	 * waiting tasks recheck the condition.
	 */
	private boolean paused = false;
	private final Object lock = new Object();

	public ImageLoader(Context context) {
		this.context = context;
		this.resources = context.getResources();
	}

	
	/**
	 * Returns the rotation in degrees (0, 90, 180 or 270) for content and file URIs, or -1 when
	 * the content query gives no single row; any other scheme yields 0.
	 */
	private static int readOrientation(Context context, Uri imageUri) {
		int orientation = 0;
		if (imageUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			Cursor cursor = context.getContentResolver().query(imageUri,
				new String[] {Images.ImageColumns.ORIENTATION}, null, null, null);
			// A missing cursor or a row count other than one cannot be read unambiguously, so -1
			// is returned; decodeSampledBitmap then neither swaps dimensions nor rotates.
			if (cursor == null || cursor.getCount() != 1) {
				if (cursor != null) cursor.close();
				return -1;
			}
			cursor.moveToFirst();
			orientation = cursor.getInt(0);
			cursor.close();
		} else if (imageUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
			ExifInterface exif;
			try {
				exif = new ExifInterface(imageUri.getPath());
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Only these three EXIF values map to degrees; normal, mirrored or unknown values
				// leave orientation at 0.
				if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) orientation = 90;
				else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) orientation = 180;
				else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) orientation = 270;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return orientation;
	}
	
	/**
	 * Decodes the image, downsampling it when its larger side exceeds reqSize, rotates it by its
	 * stored orientation and re-compresses it.
	 */
	public static Bitmap decodeSampledBitmap(Context context, Uri imageUri, int reqSize) throws IOException {
		logger.debug("decodeSampledBitmap start " + imageUri);
		InputStream stream = context.getContentResolver().openInputStream(imageUri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		logger.debug("decodeSampledBitmap " + imageUri + " " + options.outHeight + " " + options.outWidth);
		int finalWidth = 0;
		int finalHeight = 0;
		int orientation = readOrientation(context, imageUri);
		// Dimensions are swapped for quarter turns so reqSize is compared against the image as it
		// will appear after rotation.
		if (orientation == 90 || orientation == 270) {
			finalWidth = options.outHeight;
			finalHeight = options.outWidth;
		} else {
			finalWidth = options.outWidth;
			finalHeight = options.outHeight;
		}
		logger.debug("decodeSampledBitmap final " + finalWidth + " " + finalHeight);
		// The first stream was consumed by the bounds pass, so a fresh one is opened for the real
		// decode.
		stream = context.getContentResolver().openInputStream(imageUri);
		Bitmap bmp = null;
		if (finalWidth > reqSize || finalHeight > reqSize) {
			// Example: a 4000x3000 image with reqSize 1000 gives ratio 4 and decodes at 1000x750;
			// 2500x1000 gives ratio 2.5, cast to 2, so the result is 1250x500, still above
			// reqSize. BitmapFactory may further round inSampleSize down to a power of two.
			float widthRatio = finalWidth / (float) reqSize;
			float heightRatio = finalHeight / (float) reqSize;
			float ratio = Math.max(widthRatio, heightRatio);
			options = new BitmapFactory.Options();
			options.inSampleSize = (int) ratio;
			bmp = BitmapFactory.decodeStream(stream, null, options);
		} else {
			bmp = BitmapFactory.decodeStream(stream);
		}
		stream.close();
		if (bmp == null) return null;
		// Excludes both 0 and the -1 error value, so only real rotations create a new bitmap.
		if (orientation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		// The rotated bitmap is compressed at quality 50 and decoded again; PNG ignores the
		// quality value, while JPEG output loses detail.
		String mime = null;
		if (imageUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			mime = context.getContentResolver().getType(imageUri);
		} else if (imageUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
			mime = "image/jpeg";
		} else {
			logger.debug("reading mime not supported so far " + imageUri);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if ("image/png".equals(mime)) {
			bmp.compress(CompressFormat.PNG, 50, baos);
		} else if ("image/jpg".equals(mime) || "image/jpeg".equals(mime)) {
			bmp.compress(CompressFormat.JPEG, 50, baos);
		} else {
			// Without a known PNG or JPEG type the bitmap is returned uncompressed.
			return bmp;
		}
		byte[] byteArray = baos.toByteArray();
		baos.close();
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}
	
	/**
	 * A fake Drawable that will be attached to the imageView while the task is underway.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so the placeholder drawable held by the view does not keep a finished or abandoned
		 * task alive.
		 */
		private final WeakReference<BitmapWorkerTask> taskRef;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			taskRef = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getTask() {
			return taskRef.get();
		}
	}

	/**
	 * Returns the {@link BitmapWorkerTask} associated with a given {@link ImageView}, or null if there is no
	 * such task.
	 */
	private static BitmapWorkerTask getTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * Returns null for a null view or a drawable that is not an AsyncDrawable; otherwise a
	 * one-element list whose element is null if the task was already collected.
	 */
	private static List<BitmapWorkerTask> getTasks(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			List<BitmapWorkerTask> retList = new ArrayList<BitmapWorkerTask>();
			if (drawable != null && drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				retList.add(asyncDrawable.getTask());
				return retList;
			}
		}
		return null;
	}

	/**
	 * The actual AsyncTask that will asynchronously download the image.
	 */
	private class BitmapWorkerTask extends AsyncTask<Object, String, Bitmap> {
		/**
		 * Weak so a pending task does not keep a discarded view alive; getAttachedView also checks
		 * the view still points back at this task.
		 */
		private final WeakReference<ImageView> imageViewRef;
		private String url;
		private int size;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Background processing.
		 */
		protected Bitmap doInBackground(Object... args) {
			// Arguments arrive in the order load passes them to execute: the URI string, then the
			// requested size as an Integer.
			this.url = (String) args[0];
			this.size = (Integer) args[1];
			// Interruptions are swallowed and the loop re-tests its condition; cancel(true) both
			// interrupts and marks the task cancelled, which ends the wait.
			synchronized (lock) {
				while (ImageLoader.this.paused && !isCancelled()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			Bitmap bitmap = null;
			logger.debug("BitmapWorkerTask isCancelled " + isCancelled() + " " + getAttachedView() + " " + cache);
			// Decoding is skipped when the task was cancelled or the view now belongs to another
			// task, leaving the result null; an IOException also yields null.
			if (!this.isCancelled() && getAttachedView() != null) {
				try {
					bitmap = ImageLoader.decodeSampledBitmap(context, Uri.parse(url), size);
				} catch (IOException e) {
				}
			}
			// The cache key is the raw URI string, which matches the String.valueOf(url) lookup in
			// load for any non-null url.
			if(bitmap != null && cache != null){
				cache.put(url, bitmap);
			}
			logger.debug("ImageLoader doInBackground - finished work");
			return bitmap;
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's result is dropped even if decoding finished.
			if (isCancelled()) {
				logger.debug("onPostExecute isCancelled");
				bitmap = null;
			}
			ImageView imageView = getAttachedView();
			if (bitmap != null && imageView != null) {
				ImageLoader.this.applyBitmap(imageView, bitmap);
				logger.debug("ImageLoader onPostExecute - setting bitmap " + bitmap.getHeight() + " " + bitmap.getWidth());
			}
		}

		/**
		 * notifyAll wakes every waiting task; those not cancelled see paused still set and wait
		 * again.
		 */
		protected void onCancelled(Bitmap bitmap) {
			super.onCancelled(bitmap);
			synchronized (lock) {
				lock.notifyAll();
			}
		}
		
		/**
		 * Returns the view only while its current drawable is this task's AsyncDrawable, so a
		 * reused view does not receive a stale image.
		 */
		private ImageView getAttachedView() {
			ImageView imageView = imageViewRef.get();
			if (this == getTask(imageView)) {
				return imageView;
			}
			return null;
		}
	}

	public void init(FragmentManager fm, float screenPercent){
		// Must be called before load for results to be cached and reused.
		this.cache = MemoryCache.getInstance(fm, screenPercent);
	}
	
	public void load(ImageView imageView, String url, int size) {
		Bitmap cachedBitmap = null;
		// On a hit, setImageBitmap replaces any AsyncDrawable, so an earlier task for this view no
		// longer matches getAttachedView and discards its result.
		if(cache != null) cachedBitmap = cache.get(String.valueOf(url));
		if (cachedBitmap != null) {
			imageView.setImageBitmap(cachedBitmap);
			imageView.invalidate();
		} else {
			// Stops the task bound to this view before binding a new one.
			ImageLoader.cancel(imageView);
			// Create a task with a reference to the ImageView
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			// Set a download drawable as placeholder
			Bitmap placeholderBitmap = placeholder;
			if (placeholderBitmap != null) {
				// The placeholder is scaled to size by size each call; when no placeholder is set,
				// the AsyncDrawable wraps a null bitmap.
				placeholderBitmap = Bitmap.createScaledBitmap(placeholderBitmap, size, size, false);
			}
			final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(url, size);
		}
	}

	public static void cancel(ImageView imageView) {
		List<BitmapWorkerTask> taskArr = getTasks(imageView);
		if (taskArr != null) {
			for (BitmapWorkerTask task : taskArr) {
				// true interrupts the worker thread, which also breaks it out of the paused wait.
				if (task != null) task.cancel(true);
			}
		}
	}

	private void applyBitmap(ImageView imageView, Bitmap bitmap) {
		// With crossFade the old drawable moves to the background and the new bitmap fades in from
		// transparent over 200 ms.
		if (crossFade) {
			Drawable[] layers = new Drawable[2];
			layers[0] = new ColorDrawable(Color.TRANSPARENT);
			layers[1] = new BitmapDrawable(resources, bitmap);
			TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
			imageView.setBackgroundDrawable(imageView.getDrawable());
			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(200);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
}
