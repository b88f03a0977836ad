/*
 * Checks a server for a newer app version and downloads the package, reporting to a
 * CallServiceThread through numbered UI messages. checkForUpdates sends a request; versionListener
 * compares the reply with currentVersion and either reuses a verified package already on disk,
 * offers the update to the caller, or starts downloadApk on Wi-Fi. downloadApk can resume a
 * partial file and checks the MD5 before reporting the path; internalUpgrade instead downloads a
 * given URL from scratch through downloadFresh. A single instance shares the busy flag, mode flags
 * and HTTP client across threads, and persists progress in SystemConfig fields retryCount, token
 * and failed.
 */
package cc.alnerex.avatar;

import android.util.Log;

import cc.alnerex.MyApplication;
import cc.alnerex.connectivity.NetworkStates;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.CallServiceThread;
import cc.alnerex.core.Constants;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ServerConfig;
import cc.alnerex.version.VersionInfo;
import cc.alnerex.util.DiagnosticsUploader;
import cc.alnerex.util.JsonUtils;
import cc.alnerex.util.Md5Utils;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.UploadCallback;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeManager {

	private static final Logger logger = LoggerFactory.getLogger(UpgradeManager.class);

	private static UpgradeManager instance;

	/**
	 * True while a check or download is in flight; the entry points return early when it is set,
	 * and each terminal path clears it.
	 */
	private volatile boolean busy;
	/**
	 * Rebound by getInstance to the latest caller; a cleared reference silently suppresses UI
	 * messages.
	 */
	private SoftReference<CallServiceThread> callbackRef;
	/**
	 * manual decides whether up-to-date, progress and offer messages are sent, and whether a found
	 * update is offered (112) or downloaded directly.
	 */
	private boolean manual;
	private boolean notifyCaller;

	private final Listener<String> versionListener = new Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Blank or non-JSON replies fall to the final branch and report -1 with message 113 in
			// manual mode.
			if (!PhoneUtils.isBlank(response) && JsonUtils.isJson(response)) {
				VersionInfo versionInfo = null;
				try {
					versionInfo = JsonUtils.fromJson(response, VersionInfo.class);
				} catch(JsonSyntaxException jse) {
					logger.warn("failed to parse json string " + response + " " + jse.toString());
				}
				if (versionInfo != null && versionInfo.isSuccess()) {
					// has new version?
					int currVer = currentVersion();
					if (currVer < versionInfo.getVersion()) {
						// check if we're downloading the latest
						SystemConfig config = new SystemConfig(AppProcContext.getApplication());
						// retryCount holds the version last recorded; when it equals the server
						// version and failed marks a verified file that still exists, that path is
						// reported with 111 instead of downloading again.
						if (0 != config.retryCount && config.retryCount == versionInfo.getVersion() ) {
							File apkFile = new File(Constants.cacheDir, versionInfo.getId() + ".apk");
							logger.warn("downloading for version(" + config.retryCount + ") is in progress, " + config.failed + " " + apkFile.exists());
							if (config.failed && apkFile.exists()) {
								CallServiceThread callbackObj = callbackRef.get();
								if (callbackObj != null) {
									callbackObj.notifyUiWithMessage(111, apkFile.getAbsolutePath(), Boolean.valueOf(notifyCaller));
								}
								busy = false;
								return;
							}
						}

						// new version found
						String releaseNote = versionInfo.getReleaseNote();
						int latestVersion = versionInfo.getVersion(); 
						logger.debug("checkForUpdates onResponse " + versionInfo.toString() + " " + releaseNote + " " + currVer + " " + UpgradeManager.this + " " + manual);
						String apkUrl = ServerConfig.url("https://updates.example/download?id=" + versionInfo.getId() + "&accessToken=" + "YOUR_ACCESS_TOKEN");

						// associate the replied token with this version of client
						config.retryCount = latestVersion;
						config.token = releaseNote;
						config.failed = false;
						config.save();
						// Manual mode sends 112 with the URL and a list of false, version, size,
						// MD5, id and release note, then falls through to clear busy.
						if (manual) {
							CallServiceThread callbackObj = callbackRef.get();
							if (callbackObj != null) {
								ArrayList<Object> param = new ArrayList<Object>();
								param.add(Boolean.valueOf(false));
								param.add(Integer.valueOf(versionInfo.getVersion()));
								param.add(Integer.valueOf(versionInfo.getSize()));
								param.add(versionInfo.getMd5());
								param.add(versionInfo.getId());
								param.add(releaseNote);
								callbackObj.notifyUiWithMessage(112,
									apkUrl, param);
							}
						} else {
							// only downloading when connected to wifi under automatic checking mode
							if(NetworkStates.isWifiConnected()) {
								// busy stays true on this path; the download callbacks clear it.
								// Without Wi-Fi, automatic mode does nothing further and clears
								// busy below.
								UpgradeManager.this.downloadApk(apkUrl, latestVersion, versionInfo.getSize(), versionInfo.getMd5(),
									versionInfo.getId() + ".apk");
								// return here for background downloading, busy is to be false when download finishes 
								return;
							}
						}
					} else {
						// no update
						logger.warn("current version(" + currVer +") is already the latest");
						// currVer not lower than the server version: manual callers get 113 with
						// payload 0.
						CallServiceThread callbackObj = callbackRef.get();
						if (callbackObj != null && manual) {
							callbackObj.notifyUiWithPayload(0, 113, Integer.valueOf(0));
						}
					}
				} else {
					logger.warn("failed to get version information, current version is " + MyApplication.appPrefix + " app_qq-500");
					CallServiceThread callbackObj = callbackRef.get();
					if (callbackObj != null && manual) {
						callbackObj.notifyUiWithPayload(0, 113, Integer.valueOf(-1));
					}
				}
			} else {
				logger.debug("no new version, current is " + MyApplication.appPrefix + " app_qq-500 " + response);
				CallServiceThread callbackObj = callbackRef.get();
				if (callbackObj != null && manual) {
					callbackObj.notifyUiWithPayload(0, 113, Integer.valueOf(-1));
				}
			}
			busy = false;
		}
	};

	private final ErrorListener errorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			CallServiceThread callbackObj = callbackRef.get();
			if (callbackObj != null) {
				// Network errors send 110 with Integer.MIN_VALUE, the same value the download
				// failure paths use.
				callbackObj.notifyUiWithMessage(110, null, Integer.valueOf(Integer.MIN_VALUE));
			}
			busy = false;
			logger.warn(Log.getStackTraceString(error));
		}
	};

	CloseableHttpClient httpClient;

	private UpgradeManager() {
		
	}

	/**
	 * Lazily creates the single instance; the callback reference is replaced whenever it is empty
	 * or refers to another callback.
	 */
	public synchronized static UpgradeManager getInstance(CallServiceThread callback) {
		if (instance == null) {
			instance = new UpgradeManager();
		}
		if (instance.callbackRef == null || instance.callbackRef.get() == null || instance.callbackRef.get() != callback) {
			instance.callbackRef = new SoftReference<CallServiceThread>(callback);
		}
		return instance;
	}
	
	public synchronized static void startDownload(CallServiceThread callback, String url, int versionCode, long fileSize, String md5, String fileName) {
		UpgradeManager instance = getInstance(callback);
		instance.manual = true;
		// The manual flag was already changed above, so it affects a check or download still in
		// progress.
		if (instance.busy) {
			return;
		}
		instance.busy = true;
		// fileName is given without extension; .apk is appended here.
		instance.downloadApk(url, versionCode, fileSize, md5, fileName + ".apk");
	}

	public synchronized static void checkForUpdates(CallServiceThread callback, boolean manual, boolean notifyCaller) {
		UpgradeManager instance = getInstance(callback);
		// Both flags are set before the busy test, so a rejected call still changes how the
		// pending response is reported.
		instance.manual = manual;
		instance.notifyCaller = notifyCaller;
		if (instance.busy) {
			return;
		}
		instance.busy = true;

		logger.debug("checkForUpdates " + instance + " " + instance.manual);
		ApiClient.checkForUpdates(instance.versionListener, instance.errorListener);
	}

	/**
	 * Runs on a new thread: decides a resume offset from the cached file, then downloads with
	 * DiagnosticsUploader and verifies the result by MD5.
	 */
	private void downloadApk(final String url, final int version, final long size, final String md5, final String fileName) {
		new Thread(new Runnable() {
			public void run() {
				long offset = 0;
				final SystemConfig config = new SystemConfig(AppProcContext.getApplication());
				// When failed is already true the file is downloaded from offset 0; otherwise an
				// existing file's length becomes the offset.
				if (!config.failed) {
					File apkFile = new File(Constants.cacheDir, fileName);
					if (apkFile.exists()) {
						offset = apkFile.length();
						// A file of exactly the expected size is checked before downloading; a
						// matching MD5 is reported with 111 and no network access. A shorter file
						// resumes from its length.
						if (offset == size) {
							// the file could be completely downloaded
							String checksum = null;
							String destPath = apkFile.getAbsolutePath();
							try {
								checksum = Md5Utils.fileMd5(destPath);
							} catch (IOException e) {
								logger.warn(Log.getStackTraceString(e));
							}
							// equalsNullSafe compares the computed and expected MD5; an
							// IOException leaves checksum null.
							if (PhoneUtils.equalsNullSafe(checksum, md5)) {
								config.failed = true;
								config.retryCount = version;
								config.save();
								CallServiceThread callbackObj = callbackRef.get();
								if (callbackObj != null) {
									callbackObj.notifyUiWithMessage(111, destPath, Boolean.valueOf(notifyCaller));
								}
								busy = false;
								return;
							} else {
								// download partially, re-download
								apkFile.delete();
								offset = 0;
							}
						}
					} else {
						offset = 0;
					}
				} else {
					// download first
					offset = 0;
				}
				// Stored in the field so cancelDownload can close it from another thread.
				httpClient = HttpClientBuilder.create().useSystemProperties().build();
				DiagnosticsUploader.downloadFileResume(httpClient, url, size, offset, fileName, new UploadCallback() {
					@Override
					public void onResult(String path) {
						String checksum = null;
						try {
							checksum = Md5Utils.fileMd5(path);
						} catch (IOException e) {
							logger.warn(Log.getStackTraceString(e));
						}
						logger.debug("apk checksum " + checksum + " " + md5);
						boolean kept = true;
						// A mismatch deletes the file and reports failure with 110 and
						// Integer.MIN_VALUE; a match sets failed to true and sends 111 with the
						// path.
						if (!PhoneUtils.equalsNullSafe(checksum, md5)) {
							kept = false;
							new File(path).delete();
						}
						SystemConfig config = new SystemConfig(AppProcContext.getApplication());
						config.failed = kept;
						config.save();
						CallServiceThread callbackObj = callbackRef.get();
						if (callbackObj != null) {
							if (kept) {
								callbackObj.notifyUiWithMessage(111, path, Boolean.valueOf(notifyCaller));
							} else {
								callbackObj.notifyUiWithMessage(110, null, Integer.valueOf(Integer.MIN_VALUE));
							}
						}
						busy = false;
						httpClient = null;
					}

					@Override
					public void onProgress(int progress) {
						logger.debug("onProgress " + progress);
						CallServiceThread callbackObj = callbackRef.get();
						// Progress reaches the UI only in manual mode.
						if (callbackObj != null && manual) {
							callbackObj.notifyUiWithMessage(110, null, Integer.valueOf(progress));
						}
					}

					@Override
					public void onFinish() {
						CallServiceThread callbackObj = callbackRef.get();
						if (callbackObj != null) {
							callbackObj.notifyUiWithMessage(110, null, Integer.valueOf(Integer.MIN_VALUE));
						}
						busy = false;
						httpClient = null;
					}
				});
			}
		}).start();
	}

	/**
	 * Downloads from offset 0 without size or MD5 checks; a successful result sets failed to true
	 * and is reported with 111.
	 */
	private void downloadFresh(final String url, final String fileName) {
		new Thread(new Runnable() {
			public void run() {
				CallServiceThread callbackObj = callbackRef.get();
				if (callbackObj != null && manual) {
					callbackObj.notifyUiWithMessage(110, null, Integer.valueOf(0));
				}
				boolean failed = new SystemConfig(AppProcContext.getApplication()).failed;
				File apkFile = new File(Constants.cacheDir, fileName);
				// An existing file of the same name is deleted when failed is false, so no earlier
				// partial data is reused.
				if (!failed) {
					// download fresh since it's not totally related to previous one
					if (apkFile.exists()) {
						apkFile.delete();
					}
				}
				httpClient = HttpClientBuilder.create().useSystemProperties().build();
				DiagnosticsUploader.downloadFile(httpClient, url, 0L, fileName, new UploadCallback() {
					@Override
					public void onResult(String path) {
						SystemConfig config = new SystemConfig(AppProcContext.getApplication());
						config.failed = true;
						config.save();
						CallServiceThread callbackObj = callbackRef.get();
						if (callbackObj != null) {
							callbackObj.notifyUiWithMessage(111, path, Boolean.valueOf(notifyCaller));
						}
						busy = false;
						httpClient = null;
					}

					@Override
					public void onProgress(int progress) {
						logger.debug("onProgress " + progress);
						CallServiceThread callbackObj = callbackRef.get();
						if (callbackObj != null && manual) {
							callbackObj.notifyUiWithMessage(110, null, Integer.valueOf(progress));
						}
					}

					@Override
					public void onFinish() {
						CallServiceThread callbackObj = callbackRef.get();
						if (callbackObj != null) {
							callbackObj.notifyUiWithMessage(110, null, Integer.valueOf(Integer.MIN_VALUE));
						}
						busy = false;
						httpClient = null;
					}
				});
			}
		}).start();
	}

	/**
	 * Parses the digits PhoneUtils.digitsOnly extracts from a fixed label; if none remain,
	 * Integer.MAX_VALUE is returned, so no server version compares higher.
	 */
	public static int currentVersion() {
		String versionString = PhoneUtils.digitsOnly("app_qq-500");
		int ret = Integer.MAX_VALUE;
		if (!PhoneUtils.isBlank(versionString)) ret = Integer.valueOf(versionString); 
		return ret;
	}

	/**
	 * Closing the client aborts a running transfer; busy is cleared only when a client exists.
	 */
	public void cancelDownload() {
		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			busy = false;
		}
	}

	/**
	 * Example: for app.123.apk, ext is .apk, prefix is app.123, ver is 123, and the file is saved
	 * as 123.apk.
	 */
	public void internalUpgrade(boolean notifyCaller, boolean manual, String downloadUrl, String token) {
		String ext = null;
		String prefix = null;
		int ver = -1;
		// the version number is taken from the last dot-separated part before the extension
		if (downloadUrl.lastIndexOf(".") > 0) {
			int offsetIndex = downloadUrl.lastIndexOf(".");
			ext = downloadUrl.substring(downloadUrl.lastIndexOf("."));
			prefix = downloadUrl.substring(0, offsetIndex);
		}
		// A prefix without a dot is parsed whole: pkg.apk gives prefix pkg, which throws
		// NumberFormatException and leaves ver at -1.
		if (prefix != null && prefix.lastIndexOf(".") < prefix.length() - 1) {
			try {
				ver = Integer.parseInt(prefix.substring(prefix.lastIndexOf(".") + 1));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Unlike checkForUpdates, this path sets busy without checking it first, and stores the
		// given token in config.
		if (ver != -1 && ext != null) {
			this.manual = manual;
			this.busy = true;
			this.notifyCaller = notifyCaller;
			SystemConfig config = new SystemConfig(AppProcContext.getApplication());
			config.retryCount = ver;
			config.token = token;
			config.failed = false;
			config.save();
			downloadFresh(downloadUrl, ver + ext);
		} else {
			// An unparseable URL is reported as failure with 110 and Integer.MIN_VALUE.
			CallServiceThread callbackObj = callbackRef.get();
			if (callbackObj != null) {
				callbackObj.notifyUiWithMessage(110, null, Integer.valueOf(Integer.MIN_VALUE));
			}
			logger.debug("internalUpgrade url invalid " +downloadUrl);
		}
	}
}
