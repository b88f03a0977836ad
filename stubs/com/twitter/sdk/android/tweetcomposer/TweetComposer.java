package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URL;

/**
 * Stand-in for Twitter's tweet composer (not served by a registry): builds an intent that shares
 * the text, link and image to the Twitter app, or opens the web composer when it is missing.
 */
public class TweetComposer {
    static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context context;
        private URL url;
        private String text;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            String body = text == null ? "" : text;
            if (url != null) body = body.isEmpty() ? url.toString() : body + " " + url;
            Intent app = new Intent(Intent.ACTION_SEND).setPackage(TWITTER_PACKAGE)
                    .putExtra(Intent.EXTRA_TEXT, body);
            if (image != null) {
                app.setType("image/*").putExtra(Intent.EXTRA_STREAM, image);
            } else {
                app.setType("text/plain");
            }
            if (!context.getPackageManager().queryIntentActivities(app, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                return app;
            }
            Uri.Builder web = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text == null ? "" : text);
            if (url != null) web.appendQueryParameter("url", url.toString());
            return new Intent(Intent.ACTION_VIEW, web.build());
        }
    }
}
