package cc.alnerex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the outside activities that the screens hand work to: the camera, the gallery, the crop
 * page and the package installer. Their results come back with request codes 102 (camera), 101
 * (gallery) and 103 (crop).
 */
public class ActivityUtil {
	private static final Logger logger = LoggerFactory.getLogger(ActivityUtil.class);

	public static final int REQUEST_PICK_PHOTO = 101;
	public static final int REQUEST_TAKE_PHOTO = 102;
	public static final int REQUEST_CROP_PHOTO = 103;

	/** Opens the camera to write a picture to a new file and returns that file's URI. */
	public static Uri takePhoto(Activity activity) {
		File dir = new File(Environment.getExternalStorageDirectory(), "cc.alnerex/photo");
		dir.mkdirs();
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		Uri uri = getUriForFile(activity, file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		start(activity, intent, REQUEST_TAKE_PHOTO);
		return uri;
	}

	/** Opens the gallery to pick one picture. */
	public static void pickPhoto(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		start(activity, intent, REQUEST_PICK_PHOTO);
	}

	/** Asks the crop page for a width by height picture of source, returned inline as "data". */
	public static void cropPhoto(Activity activity, Uri source, int width, int height) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("return-data", true);
		start(activity, intent, REQUEST_CROP_PHOTO);
	}

	/** Hands a downloaded APK to the package installer. */
	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getUriForFile(context, new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			logger.warn("no installer for " + path);
		}
	}

	private static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			logger.warn("no activity for " + intent.getAction());
		}
	}
}
