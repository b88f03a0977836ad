/*
 * Routes the app's network calls through two shared clients. Most methods build a request object
 * and add it to one lazily created Volley RequestQueue, while sendSyncRequest posts multipart
 * forms through one lazily created OkHttp client. That client's TLS setup comes from
 * createSslConfig, which can layer bundled certificates over the system trust store and, on older
 * Android releases, wraps the socket factory to turn on TLS 1.1 and 1.2. A priority-sorted list of
 * API base URLs is filled by parseIpFromHost, reordered by updateIpPriority and read by getIpHost;
 * the hostname verifier also consults it so that connections to a bare address still validate
 * against the API host name.
 */
package cc.alnerex.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cc.alnerex.MyApplication;
import cc.alnerex.account.GlobalConfigRequest;
import cc.alnerex.core.BaseContext;
import cc.alnerex.account2.AuthenticateRequest;
import cc.alnerex.account2.BalanceChangeLogRequest;
import cc.alnerex.account2.ChangePasswordRequest;
import cc.alnerex.account2.CreateRegistrantRequest;
import cc.alnerex.account2.RequestPasswordResetRequest;
import cc.alnerex.account2.ResendVercodeBySmsRequest;
import cc.alnerex.account2.ResetPasswordByVercodeRequest;
import cc.alnerex.account2.UpdateTokenRequest;
import cc.alnerex.account2.UserCreditRequest;
import cc.alnerex.account2.VerifyRegistrantRequest;
import cc.alnerex.contact.GetRegisteredBuddiesRequest;
import cc.alnerex.contact.InviteUsersRequest;
import cc.alnerex.net.stats.FeedbackRequest;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DeviceUtils;
import cc.alnerex.util.Md5Utils;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.HttpStats;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiClient{
	private static final Logger log = LoggerFactory.getLogger("BKNET");

	private static final ArrayList<IpEntry> preferredIps = new ArrayList<IpEntry>();
	/**
	 * Set once parseIpFromHost has filled preferredIps; after that the list is rebuilt only when
	 * parseIpFromHost is called with force set.
	 */
	public static boolean ipListReady;
	/**
	 * Math.round(2.5f) rounds half up, so the default priority is 3; lower values sort first in
	 * preferredIps.
	 */
	public static final int DEFAULT_PRIORITY = Math.round(50f / 20);

	/**
	 * Element 0 is the host-name base URL that getIpHost falls back to; the address entries after
	 * it seed preferredIps and let isApiIp accept those addresses during certificate checks.
	 */
	private static final String apiHosts[] = { "https://api.service.example", "https://203.0.113.1",
			"https://203.0.113.2",
			"https://203.0.113.3",
			"https://203.0.113.4" };

	/**
	 * sendSyncRequest recognises these endpoints by their trailing "/s" and sets the QoS Host
	 * header for them.
	 */
	public static final String qosUrls[] = { "http://qos.service.example/s",
			"http://203.0.113.3:8080/s" };

	/**
	 * NotificationRequest appends its path to this base; like the other URLs here it is passed
	 * through ServerConfig.url first.
	 */
	public static synchronized String getSirenBaseUrl() {
		return ServerConfig.url("https://siren-qa.push.example/");
	}

	/**
	 * Created on first use by getRequestQueue and shared by every asynchronous call in this class.
	 */
	private static RequestQueue requestQueue;

	/**
	 * Built once by getHttpClient and reused by each sendSyncRequest call.
	 */
	private static OkHttpClient httpClient;

	/**
	 * Synchronized so that two threads making their first call at once cannot create two queues;
	 * the queue uses the application context and an HttpStats.RecordingStack.
	 */
	public static synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(BaseContext.getApplication(),
					new HttpStats.RecordingStack());
		}

		return requestQueue;
	}

	public static HostnameVerifier createHostnameVerifier() {
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				if (defaultVerifier.verify(hostname, session)) {
					return true;
				}
				return isApiIp(hostname) && defaultVerifier.verify(
						ServerConfig.host("api.service.example"), session);
			}
		};
		return hostnameVerifier;
	}

	private static boolean isApiIp(String hostname) {
		// apiHosts and preferredIps store full base URLs, so the bare hostname is rebuilt into
		// that form before comparing, ignoring case.
		String url = "https://" + hostname;
		for (String h : apiHosts) {
			if (h.equalsIgnoreCase(url)) {
				return true;
			}
		}
		// The fixed array needs no lock, but preferredIps can be cleared or re-sorted by other
		// threads, so it is scanned under the class lock.
		synchronized (ApiClient.class) {
			for (IpEntry entry : preferredIps) {
				if (entry.host.equalsIgnoreCase(url)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * OkHttpClient.Builder.sslSocketFactory takes the trust manager alongside the factory, so the
	 * two are returned together.
	 */
	public static class SslConfig {
		public SSLSocketFactory socketFactory;
		public X509TrustManager trustManager;

		@Override
		public String toString() {
			return "{sSLSocketFactory=" + socketFactory + ", trustManager="
					+ trustManager + "}";
		}
	}

	/**
	 * Sends the given parameters as a multipart form to the given URL.
	 */
	public static HttpResult sendSyncRequest(String requestUrl,
			HashMap<String, String> params) throws Exception {
		// A ProtocolException from building the client is not thrown; it is returned as a result
		// with code 420 and the stack trace as content, so callers handle it like an HTTP failure.
		OkHttpClient client;
        try {
            client = getHttpClient();
        } catch (ProtocolException e) {
            return new HttpResult(420, Log.getStackTraceString(e));
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (Map.Entry<String, String> pair : params.entrySet()) {
			body.addFormDataPart(pair.getKey(), pair.getValue());
		}
		MultipartBody requestBody = body.build();
		String host = requestUrl.endsWith("/s") ? "qos.service.example"
				: "api.service.example";
		Request request = new Request.Builder().url(new URL(ServerConfig.url(requestUrl)))
				.header("HOST", host).post(requestBody).build();
		// This is a blocking call, so it cannot run on Android's main thread. Any HTTP status,
		// including error codes, is returned with the full body rather than thrown; I/O failures
		// propagate as exceptions.
		okhttp3.Response response = client.newCall(request).execute();
		return new HttpResult(response.code(), response.body().string());
	}

	/**
	 * Loads a BKS key store from a raw resource and returns its key managers for client
	 * authentication. A resource id of 0 means no client key. Any load failure is logged and also
	 * yields null, which SSLContext.init treats as "use the default key managers".
	 */
	private static KeyManager[] createKeyManagers(Context context,
			int keyStoreId, String keyStorePwd) {
		if (keyStoreId == 0) {
			return null;
		}

		KeyManagerFactory kmf = null;
		try {
			KeyStore clientKeys = KeyStore.getInstance("BKS");
			InputStream is = context.getResources().openRawResource(keyStoreId);
			clientKeys.load(is, keyStorePwd.toCharArray());

			kmf = KeyManagerFactory.getInstance(KeyManagerFactory
					.getDefaultAlgorithm());
			kmf.init(clientKeys, keyStorePwd.toCharArray());
			return kmf.getKeyManagers();
		} catch (KeyStoreException | NoSuchAlgorithmException
				| UnrecoverableKeyException | CertificateException
				| IOException e) {
			log.error(Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Builds an in-memory key store holding each certificate from the given raw resources, aliased
	 * "0", "1", … in order, and returns trust managers backed only by those certificates. Null or
	 * empty input, or any failure while reading or parsing, returns null so that createSslConfig
	 * uses the system store instead.
	 */
	private static TrustManager[] createTrustManagers(Context context,
			int[] trustCerIds) {
		if (trustCerIds == null || trustCerIds.length <= 0) {
			return null;
		}

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null);
			int i = 0;
			for (int certId : trustCerIds) {
				InputStream caInput = context.getResources().openRawResource(
						certId);
				ks.setCertificateEntry(Integer.toString(i++),
						cf.generateCertificate(caInput));
				if (caInput != null) {
					try {
						caInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			return tmf.getTrustManagers();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static class TrustAllManager implements X509TrustManager {

		@Override
		@SuppressLint("TrustAllX509TrustManager")
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		@SuppressLint("TrustAllX509TrustManager")
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Returns the first X509TrustManager in the array, or null if there is none; the array itself
	 * must not be null.
	 */
	private static X509TrustManager findX509TrustManager(TrustManager[] tms) {
		for (TrustManager tm : tms) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		return null;
	}

	/**
	 * Accepts a server chain if either the platform's CAs or the app-supplied store accept it.
	 */
	private static class ChainTrustManager implements X509TrustManager {

		private X509TrustManager systemTrust;
		private X509TrustManager customTrust;

		private ChainTrustManager(X509TrustManager customTrust)
				throws NoSuchAlgorithmException, KeyStoreException {
			// extract the system trusted CA's
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted CAs.
			tmf.init((KeyStore) null);
			systemTrust = findX509TrustManager(tmf.getTrustManagers());

			this.customTrust = customTrust;
		}

		@Override
		@SuppressLint("TrustAllX509TrustManager")
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// The custom store is consulted only when the system check throws, and its exception,
			// if any, is the one reported to the caller.
			try {
				systemTrust.checkServerTrusted(chain, authType);
				// would pass if system CA is ok
			} catch (CertificateException ce) {
				// fall back to the custom trust store
				try {
					customTrust.checkServerTrusted(chain, authType);
				} catch (CertificateException ce1) {
					throw ce1;
				}
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Wraps another SSLSocketFactory and sets the enabled protocols of every socket it creates to
	 * TLS 1.1 and 1.2, for platforms where these must be enabled per socket.
	 */
	private static class TlsSocketFactory extends SSLSocketFactory {

		private static final String[] TLS_PROTOCOLS = { "TLSv1.1", "TLSv1.2" };

		final SSLSocketFactory delegate;

		private TlsSocketFactory(SSLSocketFactory delegate) {
			this.delegate = delegate;
		}

		/**
		 * setEnabledProtocols replaces the whole list, so older protocols are turned off on these
		 * sockets; sockets that are not SSLSocket instances pass through unchanged.
		 */
		private Socket enableTls(Socket socket) {
			// Enable TLS 1.1 and 1.2
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
			}
			return socket;
		}

		public Socket createSocket(String host, int port) throws IOException {
			return enableTls(delegate.createSocket(host, port));
		}

		public Socket createSocket(String host, int port,
				InetAddress localhost, int localPort) throws IOException {
			return enableTls(delegate.createSocket(host, port, localhost,
					localPort));
		}

		public Socket createSocket(InetAddress host, int port)
				throws IOException {
			return enableTls(delegate.createSocket(host, port));
		}

		public Socket createSocket(InetAddress address, int port,
				InetAddress localAddress, int localPort) throws IOException {
			return enableTls(delegate.createSocket(address, port,
					localAddress, localPort));
		}

		public Socket createSocket(Socket s, String host, int port,
				boolean autoClose) throws IOException {
			return enableTls(delegate.createSocket(s, host, port, autoClose));
		}

		/**
		 * Only protocols are changed; cipher suites are taken from the delegate as they are.
		 */
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}
	}

	/**
	 * Assembles the TLS pieces for OkHttp. With bundled certificates, the trust manager is a
	 * ChainTrustManager over the system and bundled CAs; without them, it is the system default.
	 * Key managers come from createKeyManagers and may be null. A missing "TLS" context surfaces
	 * as ProtocolException, and the other setup failures become AssertionError.
	 */
	public static SslConfig createSslConfig(Context context, int[] trustCerIds,
			int keyStoreId, String keyStorePwd) throws ProtocolException {
		SslConfig sslConf = new SslConfig();

		try {
			TrustManager[] trustManagers = createTrustManagers(context,
					trustCerIds);
			KeyManager[] keyManagers = createKeyManagers(context, keyStoreId,
					keyStorePwd);

			SSLContext sslContext = null;
			try {
				sslContext = SSLContext.getInstance("TLS");
			} catch (NoSuchAlgorithmException e) {
				log.warn(Log.getStackTraceString(e));
				throw new ProtocolException(Log.getStackTraceString(e));
			}

			X509TrustManager customTm;

			if (trustManagers != null) {
				customTm = findX509TrustManager(trustManagers);
				customTm = new ChainTrustManager(customTm);
			} else {
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				customTm = findX509TrustManager(tmf.getTrustManagers());
			}

			// A null third argument lets SSLContext use the default SecureRandom.
			sslContext.init(keyManagers, new TrustManager[] { customTm }, null);

			// before Lollipop, TLS 1.1 and 1.2 have to be enabled on each socket
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Both branches store the same trust manager; only the socket factory differs by
				// SDK level.
				sslConf.socketFactory = new TlsSocketFactory(
						sslContext.getSocketFactory());
				sslConf.trustManager = customTm;
			} else {
				sslConf.socketFactory = sslContext.getSocketFactory();
				sslConf.trustManager = customTm;
			}
		} catch (NoSuchAlgorithmException | KeyManagementException
				| KeyStoreException e) {
			// These checked exceptions are treated as unrecoverable and rethrown unchecked.
			throw new AssertionError(e);
		}
		return sslConf;
	}

	/**
	 * Builds the shared client once, under the class lock. It has no bundled certificates and no
	 * client key, so it trusts the system CAs. It also uses a 15-second connect timeout and the
	 * verifier from createHostnameVerifier.
	 */
	public static synchronized OkHttpClient getHttpClient()
			throws ProtocolException {
		if(httpClient == null) {
			Context context = BaseContext.getApplication();

			SslConfig sslConf = createSslConfig(context, null, 0, null);

			httpClient = new OkHttpClient.Builder()
					.connectTimeout(15000L, TimeUnit.MILLISECONDS)
					.sslSocketFactory(sslConf.socketFactory, sslConf.trustManager)
					.hostnameVerifier(createHostnameVerifier()).build();
		}
		return httpClient;
	}

	/**
	 * Http result.
	 */
	public static class HttpResult {
		/**
		 * Gson maps these two fields to the "code" and "content" keys.
		 */
		@SerializedName("code")
		public int code;
		@SerializedName("content")
		public String content;

		public HttpResult(int code, String content) {
			this.code = code;
			this.content = content;
		}

		@Override
		public String toString() {
			return "HttpResponse [code=" + code + ", content=" + content + "]";
		}
	}

	public static void downloadPhoto(String userPhotoPath, int uid,
			Response.Listener listener, Response.ErrorListener errorListener) {
		String photoUrl = ServerConfig.url("http://img1.service.example/" + userPhotoPath + uid
				+ ".jpg");
		log.debug("downloadPhoto " + photoUrl);

		ThumbnailRequest request = new ThumbnailRequest(photoUrl, uid,
				listener, errorListener);
		getRequestQueue().add(request);
	}

	/**
	 * Completion step for a photo download. A Bitmap result is written to the user's avatar file,
	 * and that file's URI is stored in the meetup data and the contact store. When uid equals
	 * userId, the URI is also stored in the account. Only successful uids are added to
	 * savedUidList.
	 */
	public static void handleDownloadPhotoResponse(int uid, int userId,
			String userPhotoPath, Object bitmap, Map<Integer, String> taskMap,
			ArrayList<Integer> savedUidList) {
		// instanceof already excludes null; any result that is not a Bitmap skips saving but still
		// reaches the taskMap removal below.
		if (bitmap != null && bitmap instanceof Bitmap) {
			File photoFile = AvatarUtils.getUserPhotoFile(uid, userPhotoPath);
			Uri fileUri = Uri.fromFile(photoFile);
			String fileUriStr = fileUri.toString();
			Bitmap image = (Bitmap) bitmap;

			// save bitmap to file
			AvatarUtils.saveBitmap(image, photoFile);

			MeetupDataHelper.updateUserPhotoUri(uid, fileUriStr);
			ContactStore.updateUserPhotoUri(uid, fileUriStr);
			if (uid == userId) {
				AccountStore.setPhotoUri(fileUriStr);
			}

			savedUidList.add(uid);
		}

		// The uid is removed from taskMap whether or not a bitmap arrived, so the entry is cleared
		// on failure too.
		taskMap.remove(uid);

		log.debug("handleDownloadPhotoResp " + (bitmap instanceof Bitmap)
				+ " " + bitmap + " " + taskMap + " " + savedUidList);
	}

	/**
	 * Like most methods below, this only builds the request object and adds it to the shared
	 * queue; the result arrives asynchronously through the listeners.
	 */
	public static void fetchRegisteredBuddies(int userId, String userToken,
			Response.Listener listener, Response.ErrorListener errorListener) {
		GetRegisteredBuddiesRequest request = new GetRegisteredBuddiesRequest(
				userId, userToken, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void fetchConfig(Response.Listener listener, Response.ErrorListener errorListener) {
		GlobalConfigRequest request = new GlobalConfigRequest(listener,
				errorListener);

		getRequestQueue().add(request);
	}

	public static void sendFeedback(int userId, int networkType, int signalLevel,
			String text, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		FeedbackRequest request = new FeedbackRequest(userId, networkType, signalLevel,
				text, listener, errorListener);

		getRequestQueue().add(request);
	}

	/**
	 * Adjusts the priority of every entry whose base URL ends with host, then re-sorts the list. A
	 * non-200 state sets the entry to DEFAULT_PRIORITY + 1 = 4, behind untouched entries at 3. A
	 * 200 state averages the old priority with the round-trip time in whole seconds. Example:
	 * priority 3 and rtt 1400 ms give rttSecond 1 and a new priority of 2.0, which moves the entry
	 * ahead of untouched ones.
	 */
	public static void updateIpPriority(String host, float rtt, int state) {
		synchronized (ApiClient.class) {
			// rtt is in milliseconds; anything under 500 ms rounds to 0 seconds.
			int rttSecond = Math.round(rtt / 1000f);

			for (IpEntry entry : preferredIps) {
				if (entry.host.endsWith(host)) {
					if (state != 200) {
						entry.priority = DEFAULT_PRIORITY + 1;
					} else {
						entry.priority = (entry.priority + rttSecond) / 2.0f;
					}
				}
			}

			// Collections.sort is stable, so entries with equal priority keep their relative
			// order.
			Collections.sort(preferredIps);

			log.debug("sortPreferredIpList " + preferredIps + " " + host + " "
					+ rtt + " " + state);
		}
	}

	/**
	 * Builds preferredIps once, or again when force is true. If the API host name resolves to a
	 * non-loopback IPv4 address, that address goes first at DEFAULT_PRIORITY - 2 = 1, followed by
	 * the fixed addresses other than it at priority 3. If resolution fails or gives loopback or
	 * IPv6, only the fixed addresses are used. ipListReady is set in every case.
	 */
	public static void parseIpFromHost(boolean force) {
		synchronized (ApiClient.class) {
			if (!ipListReady || force) {
				String ip = null;
				try {
					// The DNS lookup can block, and it runs while holding the class lock, so the
					// synchronized methods here wait for it.
					InetAddress address = InetAddress
							.getByName(ServerConfig.host("api.service.example"));
					if (!address.isLoopbackAddress()
							&& address instanceof Inet4Address) {
						ip = address.getHostAddress();
					}
				} catch (UnknownHostException e) {
					log.error("parse default service url failed \n"
							+ Log.getStackTraceString(e));
				}

				// The list is cleared and refilled under the same lock, so synchronized readers in
				// this class never see it half-built.
				preferredIps.clear();
				if (ip == null) {
					// Starts at 1 to skip element 0, the host-name URL, which getIpHost keeps as
					// its fallback.
					for (int i = 1; i < apiHosts.length; i++) {
						preferredIps.add(new IpEntry(apiHosts[i]));
					}
				} else {
					// the resolved address of the default host goes first
					preferredIps.add(new IpEntry("https://" + ip,
							DEFAULT_PRIORITY - 2));
					for (int i = 1; i < apiHosts.length; i++) {
						// Leaves out the fixed entry for the address just resolved, so that
						// address is not listed twice.
						if (!apiHosts[i].endsWith(ip)) {
							preferredIps.add(new IpEntry(apiHosts[i]));
						}
					}
				}
				ipListReady = true;

				log.debug("parseIpFromHost " + preferredIps + " " + force);
			}
		}
	}

	/**
	 * Returns the live list itself rather than a copy, so callers should hold the ApiClient class
	 * lock while iterating it.
	 */
	public static synchronized ArrayList<IpEntry> getPreferredIps() {
		return preferredIps;
	}

	/**
	 * Returns the base URL at the given position in priority order, or apiHosts[0] when the list
	 * is empty. An out-of-range index on a non-empty list throws IndexOutOfBoundsException.
	 */
	public static synchronized String getIpHost(int index) {
		if (preferredIps.size() == 0) {
			return ServerConfig.url(apiHosts[0]);
		}

		return ServerConfig.url(preferredIps.get(index).host);
	}

	public static void fetchById(int uid, Response.Listener listener, Response.ErrorListener errorListener) {
		ProductsRequest request = new ProductsRequest(uid, listener,
				errorListener);

		getRequestQueue().add(request);
	}

	public static void setCampaignActivity(int userId, String userKey,
			int code, Response.Listener listener, Response.ErrorListener errorListener) {
		SetCampaignActivityRequest request = new SetCampaignActivityRequest(userId,
				userKey, code, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void enqueueCallRequest(int userId, String userKey,
			String productItem, String receiptData,
			Response.Listener listener, Response.ErrorListener errorListener) {
		GoogleValidateRequest request = new GoogleValidateRequest(userId,
				userKey, productItem, receiptData, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void enqueueRegisterRequest(int userId, String userKey,
			String googleOrderId, String product,
			Response.Listener listener, Response.ErrorListener errorListener) {
		// PrepayRequest takes userKey before userId, the reverse of this method's parameter order.
		PrepayRequest request = new PrepayRequest(userKey, userId,
				googleOrderId, product, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void fetchBalanceChangeLog(int userId, String userKey, long start,
			long end, int code, Response.Listener listener, Response.ErrorListener errorListener) {
		BalanceChangeLogRequest request = new BalanceChangeLogRequest(userId, userKey, start,
				end, code, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void checkForUpdates(Response.Listener listener, Response.ErrorListener errorListener) {
		// Null listeners are replaced by ones that only log, so callers may pass null for either
		// listener.
		if (listener == null) {
			listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					log.debug("checkForUpdates onResponse " + result);
				}
			};
		}
		if (errorListener == null) {
			errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					log.warn("checkForUpdates error " + error);
				}
			};
		}

		String url = ServerConfig.url("https://service.example/latest?g=" + MyApplication.appPrefix);
		StringRequest request = new StringRequest(url, listener, errorListener);
		// Caching is disabled so that each check reaches the server.
		request.setShouldCache(false);
		getRequestQueue().add(request);
	}

	/**
	 * Builds a version query and sends it uncached. The query holds a fixed version name plus any
	 * digits of the build tag, an MD5 of the Android ID, the app prefix, the channel, a platform
	 * code, userId plus a fixed offset, and the default locale.
	 */
	public static void checkForForceUpgrade(int userId,
			Response.Listener listener, Response.ErrorListener errorListener) {
		if (listener == null) {
			listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					log.debug("checkForForceUpgrade onResponse " + result);
				}
			};
		}

		if (errorListener == null) {
			errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					log.warn("checkForForceUpgrade error " + error);
				}
			};
		}

		String versionName = "5.0.0";
		String digit = PhoneUtils.digitsOnly("alnerex_qq-500");
		if (!PhoneUtils.isBlank(digit)) {
			versionName += "." + digit;
		}

		String appVersion = versionName;
		String appName = MyApplication.appPrefix;
		String deviceHash = Md5Utils.md5Hex(DeviceUtils.androidId);
		String platform = "1";
		int accountId = 5019 + userId;
		String language = Locale.getDefault().toString();

		// Version, app prefix, channel and locale go through Uri.encode; the other values are
		// inserted as they are.
		String url = ServerConfig.url("http://api.service.example/api/checkVersion" + "?n=alnerex"
				+ "&v=" + Uri.encode(appVersion) + "&g=" + Uri.encode(String.valueOf(appName))
				+ "&m=" + Uri.encode(String.valueOf(MyApplication.channel))
				+ "&p=" + platform + "&dh=" + deviceHash + "&u=" + accountId
				+ "&l=" + Uri.encode(language));

		StringRequest request = new StringRequest(url, listener, errorListener);
		request.setShouldCache(false);
		getRequestQueue().add(request);
	}

	public static void signUp(String phoneNum,
			Response.Listener listener, Response.ErrorListener errorListener) {
		CreateRegistrantRequest request = new CreateRegistrantRequest(phoneNum,
				listener, errorListener);
		getRequestQueue().add(request);
		log.debug("sign-up request " + phoneNum);
	}

	public static void signIn(String phoneNum, String password,
			Response.Listener listener, Response.ErrorListener errorListener) {
		AuthenticateRequest request = new AuthenticateRequest(phoneNum,
				password, listener, errorListener);
		getRequestQueue().add(request);
		log.debug("sign-in request " + phoneNum);
	}

	public static void verifyRegistration(String phoneNum, String verCode,
			String password, Response.Listener listener,
			Response.ErrorListener errorListener) {
		VerifyRegistrantRequest request = new VerifyRegistrantRequest(phoneNum,
				verCode, password, listener, errorListener);
		getRequestQueue().add(request);
		log.debug("verifyReg " + phoneNum);
	}

	public static void resendCode(String phoneNum, boolean viaCall,
			Response.Listener listener, Response.ErrorListener errorListener) {
		ResendVercodeBySmsRequest request = new ResendVercodeBySmsRequest(
				phoneNum, viaCall, listener, errorListener);
		getRequestQueue().add(request);
		log.debug("resendCode " + phoneNum);
	}

	/**
	 * This request is built on the notification service base from getSirenBaseUrl rather than on
	 * the API hosts.
	 */
	public static void sendNotification(String phoneNo, String label, String info,
			Response.Listener listener, Response.ErrorListener errorListener) {
		NotificationRequest request = new NotificationRequest(phoneNo, label,
				info, listener, errorListener);
		getRequestQueue().add(request);
	}

	public static void requestResetCode(String phoneNum, boolean viaCall,
			Response.Listener listener, Response.ErrorListener errorListener) {
		RequestPasswordResetRequest request = new RequestPasswordResetRequest(
				phoneNum, viaCall, listener, errorListener);
		getRequestQueue().add(request);
		log.debug("getVerifyCodeForResetPassword " + viaCall + " " + phoneNum);
	}

	/**
	 * This is the only account call here whose listener is typed, to JSONObject.
	 */
	public static void changePassword(String phoneNum, String oldPassword,
			String newPassword, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ChangePasswordRequest request = new ChangePasswordRequest(phoneNum,
				oldPassword, newPassword, listener, errorListener);
		getRequestQueue().add(request);
		log.debug("changePassword " + phoneNum);
	}

	public static void resetPassword(String phoneNum, String verCode,
			String newPassword, Response.Listener listener,
			Response.ErrorListener errorListener) {
		ResetPasswordByVercodeRequest request = new ResetPasswordByVercodeRequest(
				phoneNum, verCode, newPassword, listener, errorListener);
		getRequestQueue().add(request);
		log.debug("resetPassword " + phoneNum);
	}

	public static void updateToken(int userId, String userKey,
			Response.Listener listener, Response.ErrorListener errorListener) {
		UpdateTokenRequest request = new UpdateTokenRequest(userId, userKey,
				listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void enqueueMessageRequest(int userId, String userKey,
			String productItem, Response.Listener listener,
			Response.ErrorListener errorListener) {
		GenerateOrderRequest request = new GenerateOrderRequest(userId,
				userKey, productItem, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void fetchUserCredit(int userId, String userKey,
			Response.Listener listener, Response.ErrorListener errorListener) {
		UserCreditRequest request = new UserCreditRequest(userId, userKey,
				listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void enqueueStringRequest(int userId, String userKey,
			String googleOrderId, Response.Listener listener,
			Response.ErrorListener errorListener) {
		// QueryOrderRequest takes userKey before userId, the reverse of this method's parameter
		// order.
		QueryOrderRequest request = new QueryOrderRequest(userKey, userId,
				googleOrderId, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void fetchCampaignDesc(Response.Listener listener,
			Response.ErrorListener errorListener) {
		CampaignDescRequest request = new CampaignDescRequest(listener,
				errorListener);

		getRequestQueue().add(request);
	}

	public static void inviteUsers(String userKey, int userId, String users,
			Response.Listener listener, Response.ErrorListener errorListener) {
		InviteUsersRequest request = new InviteUsersRequest(userKey, userId,
				users, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void fetchSysMessages(String token, int userId,
			String version, String l, String lang,
			Response.Listener listener, Response.ErrorListener errorListener) {
		SysMessagesRequest request = new SysMessagesRequest(token, userId,
				version, l, lang, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void sendSysMessageInbox(String token, int userId, long first,
			long last, Response.Listener listener, Response.ErrorListener errorListener) {
		SysMessageInboxRequest request = new SysMessageInboxRequest(token,
				userId, first, last, listener, errorListener);

		getRequestQueue().add(request);
	}

	public static void uploadPhoto(int userId, String userKey, File photoFile,
			Response.Listener listener, Response.ErrorListener errorListener) {
		PhotoUploadRequest request = new PhotoUploadRequest(userId, userKey,
				photoFile, listener, errorListener);
		log.debug("upload Photo " + request + " params: " + userId + " "
				+ userKey + " " + photoFile);
		getRequestQueue().add(request);
	}

	/**
	 * Holds one candidate base URL with its priority. The natural ordering is by ascending
	 * priority, so Collections.sort puts the lowest value, the most preferred, first.
	 */
	public static class IpEntry implements Comparable {
		private String host;
		private float priority;

		IpEntry(String host) {
			this(host, DEFAULT_PRIORITY);
		}

		IpEntry(String host, float priority) {
			this.host = host;
			this.priority = priority;
		}

		public int compareByPriority(IpEntry other) {
			return Float.compare(priority, other.priority);
		}

		@Override
		public int compareTo(Object another) {
			return compareByPriority((IpEntry) another);
		}

		@Override
		public String toString() {
			return "ip: " + host + ", prior: " + priority;
		}
	}

	public static class Stats {
		public static void report(String action, int result) {
		}

		public static void reportIf(String action, int value, int condition) {
			if (condition == 1) {
				logLevel(value);
			}
		}

		private static void logLevel(int value) {
		}

		public static void reportDetailed(String action, String label,
				int ret_code, long timecost, int count) {
		}

		public static void reportTimed(String action, String label,
				long duration_ms, int packageCount) {
		}

		public static void reportCounts(short local, short learn, short memory) {
		}
	}
}
