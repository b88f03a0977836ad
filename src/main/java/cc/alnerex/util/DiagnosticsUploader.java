/*
 * Collects diagnostic material from device storage and sends it to a feedback endpoint, and also
 * downloads update packages over HTTP. Crash dumps, logs, PCM captures and service logs are each
 * picked out by filename pattern and packed by the shared zipFiles helper, which returns the
 * archive path or null. Upload callers pass that archive to uploadFiles, which walks the preferred
 * hosts from ApiClient and reports every attempt as an HttpEvent packet. The two download methods
 * stream an HTTP body into the cache directory, and they append to the file when resuming from an
 * offset. Smaller helpers copy bundled sound assets, prune old logs and delete directory trees.
 */
package cc.alnerex.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import cc.alnerex.analytics.HttpEvent;
import cc.alnerex.analytics.PacketSender;
import cc.alnerex.connectivity.NetworkStates;
import cc.alnerex.core.Constants;
import cc.alnerex.net.ApiClient;
import cc.alnerex.storage.StorageHelper;

import com.android.volley.HttpStats;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户反馈相关操作
 */
public class DiagnosticsUploader {
    private static final Logger logger = LoggerFactory.getLogger(DiagnosticsUploader.class);

    /** 临时文件缓存目录 */
    public static final String tmpDir = Constants.cacheDir + File.separator + "tmp";
    /** 应用日志目录 */
    public static final String logDir = Constants.cacheDir + File.separator + "log";
    /** 需要从 assets 拷贝到硬盘的提示音文件名 */
    public static final String [] soundNames = new String[]{"insufficient_balance", "first_join", "been_muted", "call_hold"};




    /**
     * Returns whatever ContextCompat reports for the permission name, or -1 if the check throws,
     * so a failed check looks the same as PackageManager.PERMISSION_DENIED, which is also -1.
     */
    public static int checkPermission(Context context, String paramString) {
        try {
            return ContextCompat.checkSelfPermission(context, paramString);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 把存储在SD卡上的dump文件打包
     * @return zip文件的路径 没有dump文件时返回null
     */
    public static String zipCrashDumps() {
        // Dumps sit directly in the external storage root, and the archive is written there too,
        // named from manufacturer, model and device id.
        String rootDir = StorageHelper.getInstance().getExternalStoragePath();
        String targetFile = rootDir + File.separator + "Android-" + DeviceUtils.manufacturer + "-" + DeviceUtils.model + "-" +
                DeviceUtils.androidId + "-dmp.zip";
        // Deleting first means no earlier archive is left on disk when this call finds no dumps
        // and returns null.
        new File(targetFile).delete();
        String [] files = new File(rootDir).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // uploadCrashDumps uses the same _bk.dmp suffix when it deletes dumps after a
                // successful upload, so the two filters must stay in step.
                return filename.endsWith("_bk.dmp");
            }
        });
        // File.list gives null when the folder is missing or unreadable and an empty array when
        // nothing matches; both cases return null instead of producing an empty archive.
        return files == null || files.length == 0 ? null : zipFiles(targetFile, rootDir, files);
    }

    /**
     *
     * @param postfix zip文件名的后缀
     * @return 压缩成功的zip文件的绝对路径 如果返回null 就代表没了
     */
    public static String zipLogs(String postfix) {
        String rootDir = StorageHelper.getInstance().getExternalStoragePath() + File.separator + "cc.alnerex";
        String logPath = rootDir + File.separator + "log";
        // Unlike the other zip methods, the name carries the caller's postfix instead of the
        // device id, and no earlier archive is deleted first; the FileOutputStream in zipFiles
        // truncates an existing file of the same name anyway.
        String targetPath = rootDir + File.separator + "Android-" + DeviceUtils.manufacturer + "-" + DeviceUtils.model + "-" +
            postfix + ".zip";
        String [] files = new File(logPath).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The three current logs are matched by exact name, while any rtp_log prefix is
                // accepted, so other names that begin with app or audio-sdk are not packed here.
                return filename.equals("app.log") || filename.equals("link-service.log") ||
                        filename.equals("audio-sdk.log") || filename.startsWith("rtp_log");
            }
        });
        return files == null || files.length == 0 ? null : zipFiles(targetPath, logPath, files);
    }

    /**
     * Adds each listed name under rootPath to targetZip, with the bare name as the entry path.
     * Directories go through addDirToZip with names cut at the directory's parent path: for
     * rootPath /s and a folder d holding x.log, the entry is /d/x.log. It returns targetZip on
     * success; on any exception it logs, deletes the partial archive and returns null.
     */
    private static String zipFiles(String targetZip, String rootPath, String [] files) {
        ZipOutputStream out = null;
        BufferedInputStream in = null;
        try {
            // Opening the output first creates or truncates the target even if every later read
            // fails, which is why the catch deletes it.
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetZip)));
            // One 2048-byte buffer is reused for all files, matching the BufferedInputStream size
            // used for each input.
            byte[] buffer = new byte[2048];
            for (int i = 0; i < files.length; i++) {
                File file = new File(rootPath + File.separator + files[i]);
                if (file.isDirectory()) {
                    addDirToZip(out, file, file.getParent().length());
                } else {
                    in = new BufferedInputStream(new FileInputStream(file), 2048);
                    // putNextEntry closes any entry still open, so each file's bytes go into its
                    // own entry.
                    out.putNextEntry(new ZipEntry(files[i]));
                    int count;
                    while ((count = in.read(buffer, 0, 2048)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    in.close();
                }
            }
            return targetZip;
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
            // Null is the single failure signal, so callers never receive a path to a half-written
            // archive.
            new File(targetZip).delete();
            return null;
        } finally {
            // Closing the ZipOutputStream writes the zip central directory; this runs after the
            // return value is computed but before the caller gets the path, so the archive is
            // complete when used.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
            // in still refers to the last file that was opened; it was normally closed already,
            // and closing a stream a second time has no effect.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    /**
     * Renders the full trace, including any causes, into a string; a null throwable gives an empty
     * string instead of an exception.
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        throwable.printStackTrace(pw);
        pw.flush();
        return stringWriter.toString();
    }


    /**
     * 反馈信息
     * @param uid 用户id
     * @return 上传反馈时附带的参数
     */
    public static Map<String, String> buildFeedbackParams(int uid, int network, int signalLevel) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(uid));
        params.put("appName", "cc.alnerex"); // 应用程序名
        params.put("appVersion", "5.0.0"); //应用程序版本号
        params.put("osVersion", DeviceUtils.release);//操作系统版本
        params.put("network", String.valueOf(network));    //网络状态
        params.put("signalLevel",String.valueOf(signalLevel));// 信号强度
        params.put("platform", "1");  //1表示安卓平台
        return params;
    }

    /**
     * Both elapsed times are measured on the uptime clock up to now, next to a wall-clock
     * timestamp. Callers pass the same value for begin and beginTime, so begin 1000 ms and now
     * 1350 ms put 350 in both duration fields. totalSize is narrowed to int, so sizes above
     * Integer.MAX_VALUE wrap.
     */
    private static void logUploadEvent(int uid, long begin, String host, String path, int retCode, long beginTime, long totalSize) {
        long stop = SystemClock.uptimeMillis();
        HttpEvent event = new HttpEvent(uid, host, path, System.currentTimeMillis(), (short) 0, (short) 0, (short) retCode,
                (int) (stop - beginTime), 0, (int) (stop - begin), (int) totalSize, 0);
        PacketSender.sendPacket(PacketUtils.toMsgpack(event.getData()));
    }

    /**
     * Refreshes the sound files in cacheDir/raw from the wav asset folder. Everything already
     * there is deleted first, then each name in soundNames is copied. For entries 0, 2 and 3, a
     * second copy with a locale suffix is also written when the default locale equals
     * Locale.CHINA, for example insufficient_balance_zh_CN next to insufficient_balance.
     */
    public static void copySoundAssets(Context context) {
        AssetManager assetManager = context.getResources().getAssets();
        Locale locale = Locale.getDefault();
        File desFolder =new File(Constants.cacheDir + "/raw/");
        //不存在就创建
        if(!desFolder.exists()) {
            desFolder.mkdirs();
        } else {
            // Only plain files are removed this way; delete fails on a subfolder that is not
            // empty, so such a folder stays.
            File [] files = desFolder.listFiles();
            if(files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        for(String item : soundNames) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                File outFile = new File(desFolder, item);
                // The output file is opened before the asset, so a missing asset leaves an empty
                // file under that name; the IOException is swallowed and the loop moves on to the
                // next sound.
                out = new FileOutputStream(outFile);
                in = assetManager.open("wav/"+item);
                byte[] buffer = new byte[1024];
                int read;
                while((read = in.read(buffer)) != -1){
                    out.write(buffer, 0, read);
                }
                // Both streams are closed and set to null so the finally block does not close them
                // twice, and so the same variables can hold the localized copy.
                in.close();
                in = null;
                out.close();
                out = null;
                // Only entries 0, 2 and 3 have a localized step; every other name reaches a
                // continue here.
                if (PhoneUtils.equalsNullSafe(item, soundNames[0]) || PhoneUtils.equalsNullSafe(item, soundNames[2])
                        || PhoneUtils.equalsNullSafe(item, soundNames[3])) {
                    // The default locale must equal Locale.CHINA; any other locale, including
                    // other Chinese ones such as zh_TW, skips the second copy.
                    if (locale.equals(Locale.CHINA)) {
                        outFile = new File(desFolder, item + "_" + locale);
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
                // The localized asset is read from wav/<name>_<locale> and saved under that same
                // suffixed name in the raw folder.
                out = new FileOutputStream(outFile);
                in = assetManager.open("wav/" + item + "_" + locale);
                buffer = new byte[1024];
                while((read = in.read(buffer)) != -1){
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;
                out.close();
                out = null;
            } catch(IOException e) {
            } finally {
                if(in != null){
                    try {
                        in.close();
                    } catch (Exception ignore){
                    }
                }
                if(out != null){
                    try {
                        out.close();
                    } catch (Exception ignore){
                    }
                }
            }
        }
    }


    /**
     * 分片 下载
     * @param httpClient 发起请求的客户端
     * @param link 下载地址
     * @param length 预期的文件总长度 为0时不校验长度
     * @param offset 已下载的字节数 从这里继续下载
     * @param filename 保存的文件名
     * @param callback 进度和结果回调
     */
    public static void downloadFileResume(CloseableHttpClient httpClient, String link, long length, long offset, String filename, UploadCallback callback) {
        // When offset is positive, an open-ended Range header asks the server for the bytes from
        // offset to the end of the resource.
        HttpGet method = new HttpGet(link);
        method.addHeader("User-Agent", "BK Android");
        if (offset > 0) {
            method.addHeader("Range", "bytes=" + offset + "-");
        }
        InputStream inStream = null;
        FileOutputStream fileOutputStream = null;
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(method);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            boolean isApk = false;
            HttpEntity httpEntity = httpResponse.getEntity();
            String paramStr = httpEntity.getContentType().getValue();
            long contentLength = httpEntity.getContentLength();
            // The body counts as an APK only if its type is the Android package MIME type and,
            // when length is nonzero, its size is within 2048 bytes of length minus offset. For
            // example, length 10,000,000 and offset 4,000,000 expect 6,000,000, so 5,999,000
            // passes and 5,990,000 fails. A content length of -1 (unknown) fails unless length is
            // 0.
            if("application/vnd.android.package-archive".equalsIgnoreCase(paramStr) &&
                    (length == 0 || Math.abs(contentLength - (length - offset)) < 2048)) {
                isApk = true;
            }
            logger.debug("downloadFile " +  statusCode + " " + offset + " " + contentLength + " " + length +
                    " " + paramStr + " " + isApk + " " + filename);
            // A fresh download must get status 200 and a resumed one 206; a server that ignores
            // Range and returns 200 for a nonzero offset is rejected, because appending the whole
            // body would corrupt the file.
            if ((offset == 0 && statusCode == 200 || offset != 0 && statusCode == 206) && isApk) {
                inStream = httpEntity.getContent();
                File targetFile = new File(Constants.cacheDir);
                if(!targetFile.exists()) {
                    targetFile.mkdirs();
                }
                targetFile = new File(Constants.cacheDir, filename);
                long sent = 0L;
                // Offset 0 starts a new file. Otherwise bytes are appended, so the existing file
                // must already hold exactly offset bytes for the result to be complete.
                if(offset == 0) {
                    targetFile.delete();
                    fileOutputStream = new FileOutputStream(targetFile);
                } else {
                    fileOutputStream = new FileOutputStream(targetFile, true);
                }
                byte[] buf = new byte[1024];
                int count = 0;
                while((count = inStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, count);
                    sent += count;
                    // Progress is measured against this response's length and counts only bytes
                    // from this request, so a resumed transfer restarts its progress near zero.
                    MultipartUploader.notifyProgress(callback, contentLength, sent);
                }
                fileOutputStream.flush();
                // onResult fires only after the stream reaches its end, and the early return skips
                // onFinish; every other path, including rejected responses and exceptions, ends in
                // onFinish.
                if (callback != null) {
                    callback.onResult(targetFile.getAbsolutePath());
                }
                return;
            }
        } catch (Exception e) {
            logger.error(e.getClass() + " " + Log.getStackTraceString(e));
        } finally {
            if(fileOutputStream != null) {
                try{
                    fileOutputStream.close();
                }catch (Exception ex){
                }
            }
            if(httpResponse != null) {
                try{
                    httpResponse.close();
                }catch (Exception ex){
                }
            }
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * 下载客户端更新的app
     * @param httpClient 发起请求的客户端
     * @param link 下载地址
     * @param offset 已下载的字节数 从这里继续下载
     * @param filename 保存的文件名
     * @param callback 进度和结果回调
     */
    public static void downloadFile(CloseableHttpClient httpClient, String link, long offset, String filename, UploadCallback callback) {
        // Follows the same flow as downloadFileResume, except that the MIME type alone decides
        // acceptance: there is no expected-length check, and progress uses the response's own
        // content length.
        HttpGet method = new HttpGet(link);
        method.addHeader("User-Agent", "BK Android");
        if (offset > 0) {
            method.addHeader("Range", "bytes=" + offset + "-");
        }
        InputStream inStream = null;
        FileOutputStream fileOutputStream = null;
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(method);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            boolean isApk = false;
            HttpEntity httpEntity = httpResponse.getEntity();
            String paramStr = httpEntity.getContentType().getValue();
            long length = httpEntity.getContentLength();
            if("application/vnd.android.package-archive".equalsIgnoreCase(paramStr)) {
                isApk = true;
            }
            logger.debug("downloadFile " + statusCode + " " + offset + " " + length + " " + paramStr + " " + isApk + " " + filename);
            if ((offset == 0 && statusCode == 200 || offset != 0 && statusCode == 206) && isApk) {
                inStream = httpEntity.getContent();
                File targetFile = new File(Constants.cacheDir);
                if(!targetFile.exists()) {
                    targetFile.mkdirs();
                }
                targetFile = new File(Constants.cacheDir, filename);
                long sent = 0L;
                if(offset == 0) {
                    targetFile.delete();
                    fileOutputStream = new FileOutputStream(targetFile);
                } else {
                    fileOutputStream = new FileOutputStream(targetFile, true);
                }
                byte[] buf = new byte[1024];
                int count = 0;
                while((count = inStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, count);
                    sent += count;
                    MultipartUploader.notifyProgress(callback, length, sent);
                }
                fileOutputStream.flush();
                if (callback != null) {
                    callback.onResult(targetFile.getAbsolutePath());
                }
                return;
            }
        } catch (Exception e){
            logger.error(e.getClass() + " " + Log.getStackTraceString(e));
        } finally {
            if(fileOutputStream != null) {
                try{
                    fileOutputStream.close();
                }catch (Exception ex){
                }
            }
            if(httpResponse != null) {
                try{
                    httpResponse.close();
                }catch (Exception ex){
                }
            }
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Children are deleted depth-first before the directory itself, since File.delete will not
     * remove a directory that still has entries.
     */
    public static void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }
        dir.delete();
    }

    /**
     * Recurses through dir and adds each regular file, naming its entry by the file's path with
     * the first prefixLen characters removed and keeping its modification time. prefixLen stays
     * the same through the recursion, so nested files keep their full relative path.
     */
    private static void addDirToZip(ZipOutputStream zos, File dir, int prefixLen) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addDirToZip(zos, file, prefixLen);
            } else {
                byte[] buf = new byte[2048];
                String filename = file.getPath().substring(prefixLen);
                FileInputStream fis = new FileInputStream(file.getPath());
                BufferedInputStream in = new BufferedInputStream(fis, 2048);
                ZipEntry zipEntry = new ZipEntry(filename);
                zipEntry.setTime(file.lastModified());
                zos.putNextEntry(zipEntry);
                int count = 0;
                while((count = in.read(buf, 0, 2048)) != -1) {
                    zos.write(buf, 0, count);
                }
                in.close();
            }
        }
    }

    /**
     * 上传日志文件
     * @param file 要上传的日志文件
     * @param callback 上传回调
     * @param params 附带的参数
     * @return 是否上传成功
     */
    public static boolean uploadLog(File file, UploadCallback callback, Map<String, String> params) {
        // A log upload takes a single file, which uploadFiles sends under the form field named
        // log.
        return uploadFiles(false, new File[]{file}, callback, params);
    }

    public static boolean uploadPcmFiles(Map<String, String> params) {
        String zipFile = zipPcmFiles();
        logger.debug("compressPCMsAndUpload " + zipFile);
        boolean result = false;
        // An archive of 20 MB (20,971,520 bytes) or more is uploaded only on Wi-Fi; a smaller one
        // is sent on any network.
        long LIMIT = 20 * 1024 * 1024;
        if (zipFile != null) {
            File file = new File(zipFile);
            if(NetworkStates.isWifiConnected() || file.length() < LIMIT) {
                result = uploadLog(file, null, params);
            }
            // The archive is deleted whether or not it was sent, while the source PCM files stay
            // where they are.
            file.delete();
        }
        return result;
    }

    public static boolean uploadFiles(boolean isImage, File[] files, UploadCallback callback, Map<String, String> params) {
        // retryCount is the index passed to ApiClient.getIpHost; it rises by one for each failure
        // that moves on to another host.
        int retryCount = 0;
        // A non-null params map must hold a numeric uid, or parseInt throws before any request is
        // made.
        int uid = params != null ? Integer.parseInt(params.get("uid")) : 0;
        long totalSize = 0;
        for (File image : files) {
            totalSize += image.length();
        }
        // Starting true lets a failure that happens before the form fields are added move on to
        // the next host.
        boolean lastTryIsNotValidHost = true;
        // url is declared outside the loop, so once any URL has been built, the catch reports
        // url's host and path instead of splitting ipHost.
        URL url = null;
        do {
            long beginTime = SystemClock.uptimeMillis();
            String ipHost = null;
            try {
                ipHost = ApiClient.getIpHost(retryCount);
                url = new URL(ipHost + "/feedback/uploadFeedback");
                MultipartUploader httpPost = new MultipartUploader(url, totalSize, callback);
                if (params != null && params.size() > 0) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        httpPost.addField(entry.getKey(), entry.getValue());
                    }
                }
                // 开始上传文件之后再出错 除了域名解析失败之外不再换地址重试
                lastTryIsNotValidHost = false;
                // Images are sent under numbered fields such as image0 and image1, while a log
                // upload sends only files[0].
                if(isImage) {
                    for (int i = 0; i < files.length; ++i) {
                        httpPost.addFile("image" + i, files[i]);
                    }
                } else {
                    httpPost.addFile("log", files[0]);
                }
                // Getting past finish counts as success, which is logged as status 200; this
                // return skips the onFinish call at the end.
                httpPost.finish();
                logUploadEvent(uid, beginTime, url.getHost(), url.getPath(), 200, beginTime, totalSize);
                return true;
            } catch (IOException e) {
                logger.error(e.getClass() + " " + Log.getStackTraceString(e) + " x " + e.getLocalizedMessage());
                int status = 400;

                // A host lookup failure always moves on to another host, even after the files were
                // added. Timeouts, status errors and other IOExceptions move on only when the
                // failure came before the file parts were added. ENETUNREACH clears the flag, so
                // the loop stops.
                if (e instanceof UnknownHostException) {
                    lastTryIsNotValidHost = true;
                    status = 602; //自定义错误码 表示unknownHost异常错误
                    retryCount++;
                } else if (e instanceof SocketTimeoutException) {
                    status = 408; //http超时
                    if (lastTryIsNotValidHost) {
                        retryCount++;
                    }
                } else if (e instanceof StatusException) {
                    // The status code carried by StatusException is logged as this attempt's
                    // status.
                    status = ((StatusException) e).getStatusCode();
                    if (lastTryIsNotValidHost) {
                        retryCount++;
                    }
                } else if (e instanceof SocketException && e.getMessage() != null &&
                    e.getMessage().contains("ENETUNREACH")) {
                    status = 601; //自定义错误码 表示网络不可达
                    lastTryIsNotValidHost = false;
                } else {
                    status = 400;
                    if (lastTryIsNotValidHost) {
                        retryCount++;
                    }
                }

                String host, path;
                // If no URL was ever built, host and path come from the first two parts returned
                // by HttpStats.splitUrl on the raw ipHost string.
                if (url == null) {
                    String [] hosts = HttpStats.splitUrl(ipHost);
                    host = hosts[0]; path = hosts[1];
                } else {
                    host = url.getHost(); path = url.getPath();
                }
                logUploadEvent(uid, beginTime, host, path, status, beginTime, totalSize);
            }
        } while (lastTryIsNotValidHost && retryCount < ApiClient.getPreferredIps().size());
        // This is reached once retries run out or stop. For example, with three preferred IPs,
        // three lookup failures try indexes 0, 1 and 2, then onFinish fires and false is returned.
        if (callback != null) {
            callback.onFinish();
        }
        return false;
    }

    /**
     * Selects logDir entries whose names start with app or audio-sdk or contain -service, then
     * deletes every one except audio-sdk files, app.log and link-service.log. So app.log.1 and
     * foo-service.log are removed, while audio-sdk.log.2 stays.
     */
    public static void cleanOldLogs() {
        String rootDir = DiagnosticsUploader.logDir;
        String [] files = new File(rootDir).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("app") || filename.contains("-service") ||
                        filename.startsWith("audio-sdk");
            }
        });
        if(files != null && files.length != 0) {
            for (int i = 0; i < files.length; ++i) {
                if (!files[i].startsWith("audio-sdk") && !files[i].equals("app.log") && !files[i].equals("link-service.log")) {
                    new File(rootDir + File.separator + files[i]).delete();
                }
            }
        }
    }

    /**
     * 上传crash 文件
     */
    public static void uploadCrashDumps(Map<String, String> params) {
        // Dumps are deleted only when Wi-Fi is connected and the upload succeeds; because of the
        // && order, nothing is sent off Wi-Fi and the dumps stay for a later call.
        String zipFile = zipCrashDumps();
        if (zipFile != null) {
            File file = new File(zipFile);
            if(NetworkStates.isWifiConnected() && uploadLog(file, null, params)) {
                String rootDir = StorageHelper.getInstance().getExternalStoragePath();
                // The directory is listed again with the same _bk.dmp filter that zipCrashDumps
                // uses.
                String [] files = new File(rootDir).list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith("_bk.dmp");
                    }
                });
                if(files != null) {
                    for(String item : files) {
                        new File(rootDir + File.separator + item).delete();
                    }
                }
            }
            // The archive is removed after every attempt, whether it succeeded or not.
            file.delete();
        }
    }

    /**
     * 上传图片
     * @param image 要上传的图片
     * @param callback 上传回调
     * @param params 附带的参数
     * @return 是否上传成功
     */
    public static boolean uploadImage(File image, UploadCallback callback, Map<String, String> params) {
        // An image upload goes through the same retry loop as logs, but its file is sent under the
        // field image0.
        return uploadFiles(true, new File[]{image}, callback, params);
    }

   /**
    * Matches more names than zipLogs: any name starting with app, audio-sdk or rtp_log, or
    * containing -service, is packed. The archive is named with the device id and replaced on each
    * call.
    */
   public static String zipServiceLogs() {
       String rootDir = StorageHelper.getInstance().getExternalStoragePath() + File.separator + "cc.alnerex";
       String logPath = rootDir + File.separator + "log";
       String targetZip = rootDir + File.separator + "Android-" + DeviceUtils.manufacturer + "-" + DeviceUtils.model + "-" +
               DeviceUtils.androidId + ".zip";
       new File(targetZip).delete();
       String [] files = new File(logPath).list(new FilenameFilter() {
           @Override
           public boolean accept(File dir, String filename) {
               return filename.startsWith("app") || filename.contains("-service") ||
                       filename.startsWith("audio-sdk") || filename.startsWith("rtp_log");
           }
       });
       return files == null || files.length == 0 ? null : zipFiles(targetZip, logPath, files);
    }

    /**
     * Collects files whose names end in far_in.pcm, near_in.pcm or near_out.pcm from the external
     * storage root into a -pcm.zip beside them, returning null when none exist.
     */
    private static String zipPcmFiles() {
        String rootDir = StorageHelper.getInstance().getExternalStoragePath();
        String targetZip = rootDir + File.separator + "Android-" + DeviceUtils.manufacturer + "-" + DeviceUtils.model + "-" +
                DeviceUtils.androidId + "-pcm.zip";
        new File(targetZip).delete();
        String [] files = new File(rootDir).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith("far_in.pcm") || filename.endsWith("near_in.pcm") || filename.endsWith("near_out.pcm");
            }
        });
        return files == null || files.length == 0 ? null : zipFiles(targetZip, rootDir, files);
    }
}
