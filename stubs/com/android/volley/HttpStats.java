package com.android.volley;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Stand-in for the per-attempt HTTP statistics of the app's own Volley build, which the served
 * Volley lacks. {@link RecordingStack} wraps Volley's HurlStack and records every attempt (host,
 * path, time, status, sizes); RetryableRequest reads the attempts since the last clear to sort the
 * API hosts and report them, then clears them.
 */
public class HttpStats {

    /** One attempt. status is the HTTP status, 408 for a timeout, 0 when no answer came. */
    public static class Entry {
        public String host;
        public String path;
        public int elapsedMs;
        public int status;
        public long startMs;
        public int ctx;
        public int requestLength;
        public int responseLength;

        @Override
        public String toString() {
            return host + path + " " + status + " " + elapsedMs + "ms";
        }
    }

    private static final ArrayList<Entry> entries = new ArrayList<Entry>();

    public HttpStats(Context context) {
    }

    /** The attempts recorded since the last clear, oldest first. */
    public ArrayList<Entry> getEntries() {
        synchronized (entries) {
            return new ArrayList<Entry>(entries);
        }
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /** Splits a URL into {host, path}; the path is "" when the URL has none. */
    public static String[] splitUrl(String url) {
        String rest = url == null ? "" : url;
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        int slash = rest.indexOf('/');
        return slash < 0 ? new String[] {rest, ""}
                : new String[] {rest.substring(0, slash), rest.substring(slash)};
    }

    static void record(Entry entry) {
        synchronized (entries) {
            entries.add(entry);
        }
    }

    /** HurlStack that records each attempt it performs. */
    public static class RecordingStack implements HttpStack {
        private final HttpStack delegate = new HurlStack();

        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            Entry entry = new Entry();
            String[] hostPath = splitUrl(request.getUrl());
            entry.host = hostPath[0];
            entry.path = hostPath[1];
            entry.startMs = SystemClock.uptimeMillis();
            entry.ctx = request.getRetryPolicy() == null ? 0
                    : request.getRetryPolicy().getCurrentRetryCount();
            byte[] body = request.getBody();
            entry.requestLength = body == null ? 0 : body.length;
            try {
                HttpResponse response = delegate.performRequest(request, additionalHeaders);
                entry.status = response.getStatusLine().getStatusCode();
                HttpEntity responseEntity = response.getEntity();
                entry.responseLength = responseEntity == null ? 0
                        : (int) Math.max(0, responseEntity.getContentLength());
                return response;
            } catch (SocketTimeoutException e) {
                entry.status = 408;
                throw e;
            } finally {
                entry.elapsedMs = (int) (SystemClock.uptimeMillis() - entry.startMs);
                record(entry);
            }
        }
    }
}
