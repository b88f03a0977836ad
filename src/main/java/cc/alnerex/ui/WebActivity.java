/*
 * Activity showing one web page taken from the "url" and "title" extras that
 * BaseActivity.openWebPage puts on its intent. onCreate inflates the layout and then calls
 * onTriggered, which needs those views. onTriggered configures the WebView, shows the given title
 * until each finished page replaces it with the page's own, and hands mailto links to an email
 * chooser. Back presses step through the WebView history before leaving the activity.
 */
package cc.alnerex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.util.PhoneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * shows a web page with a title bar
 *
 */
public class WebActivity extends BaseActivity {
    private static final Logger LOG = LoggerFactory.getLogger(WebActivity.class);

    /**
     * A type id of 0 makes dispatchEvent return true, passing the event on, for every nonzero
     * object id.
     */
    @Override
    protected int getEventTypeId() {
        return 0;
    }

    public void onTriggered() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");

        final WebView webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // Overview mode with a wide viewport fits the page to the screen width; pinch zoom stays
        // on while the on-screen zoom buttons are hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String title = view.getTitle();
                TextView titleView = (TextView) WebActivity.this.findViewById(R.id.title);
                titleView.setText(title);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches any URL that contains "mailto" anywhere; those open a chooser for
                // ACTION_SENDTO instead of loading, and all others take the default WebViewClient
                // path.
                if (url.contains("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(Intent.createChooser(intent, getString(R.string.label_choose_email_app)));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // have web page title, display it first
        if (!PhoneUtils.isBlank(title)) {
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
        }
        webView.loadUrl(url);

        View actionBar = findViewById(R.id.action_bar);
        // Tints the action bar's icons and text with the pressed color while it is being touched.
        actionBar.setOnTouchListener(new ColorTouchListener(actionBar, getColorRes(R.color.new_ui_color_pressed)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        onTriggered();
    }

    /**
     * The View parameter matches the android:onClick method signature.
     */
    public void onBackButtonClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
