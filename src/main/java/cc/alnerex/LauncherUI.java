/*
 * Decides where the app goes when it starts. onCreate first requires the usage terms to have been
 * accepted: a full-screen dialog either finishes the activity or stores acceptance and calls
 * startApp, and later launches go straight to startApp. startApp sets the layout and routes to the
 * account or home screen. The route depends on the stored UserInfo, the logout extra, and the
 * first-launch and landing-page flags in AppPrefs. It then starts a background load of the IP
 * list. Both destinations are started as a fresh task with no transition.
 */
package cc.alnerex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.account.UserInfo;
import cc.alnerex.net.ApiClient;
import cc.alnerex.ui.account.ActivityAccount;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.PreferenceUtils;

public class LauncherUI extends Activity {


    private void startApp() {
        setContentView(R.layout.activity_launcher_ui);
        // The logout extra defaults to false when absent, so a normal launch is routed only by the
        // stored user state.
        routeNext(getIntent().getBooleanExtra("logout", false));
        // This runs after routing has begun, and the load itself happens on its own thread, so it
        // never holds up the route.
        loadIpListAsync();
    }


    /**
     * There are three outcomes. Logout opens the account screen at once with no landing page. A
     * UserInfo ticket on a non-first launch opens home at once and reports stats. Every other case
     * (a blank ticket, or a first launch with a ticket) waits 500 ms, then opens account if the
     * ticket is blank and home if not. Example: a first launch with a ticket and the landing page
     * not yet shown opens home with landing true and marks the page shown.
     */
    private void routeNext(boolean logout) {
        UserInfo userInfo = new UserInfo(this);
        final String ticket = userInfo.ticket;
        final String phoneNumber = userInfo.phoneNumber;
        final int userId = userInfo.userId;
        final boolean first = AppPrefs.getInstance().isFirstLaunch();

        // logged-in users skip straight to home unless this is the first launch
        if(PhoneUtils.isBlank(ticket)
                || logout
                || (first && !PhoneUtils.isBlank(ticket))) {
            if(!logout) {
                // new Handler() binds to the current thread's looper, which here is the main
                // thread, so the delayed run happens on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the user has left and the activity is finishing when the 500 ms pass,
                        // no screen is started.
                        if(LauncherUI.this.isFinishing())
                            return;

                        boolean showLanding = !AppPrefs.getInstance().isLandingPageShown() && first;
                        // Marked as soon as it is requested, so later launches of a signed-in
                        // user go home directly.
                        if(showLanding)
                            AppPrefs.getInstance().markLandingPageShown();
                        if(PhoneUtils.isBlank(ticket))
                            openAccount(showLanding);
                        else openHome(showLanding);
                    }
                }, 500);
            }
            else openAccountPage();
        } else {
            openHomePage();
            // Stats are reported only on this direct-to-home path, with the stored phone number
            // and user id.
            ApiClient.Stats.report(phoneNumber, userId);
        }
    }


    /**
     * Shows the terms page in a dialog that is not cancelable, so Back cannot dismiss it. Refusing
     * finishes the activity without storing anything, so the dialog appears again on the next
     * launch.
     */
    private void showUsageTerms() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_usage_terms);
        dialog.setCancelable(false);
        dialog.show();

        final WebView webView = (WebView) dialog.findViewById(R.id.dialog_tos_content);
        final View btnRefuse = dialog.findViewById(R.id.dialog_tos_refuse);
        final View btnAccept = dialog.findViewById(R.id.dialog_tos_accept);
        final TextView tosTitle = (TextView) dialog.findViewById(R.id.dialog_tos_title);

        WebSettings webSettings = webView.getSettings();
        // Overview mode with a wide viewport fits the page to the screen width, and zoom works by
        // pinch with the on-screen buttons hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The dialog heading shows the loaded page's own title once loading finishes.
                tosTitle.setText(view.getTitle());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any mailto URL is handed to an email app chooser instead of loading
                // in the WebView.
                if(url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(Intent.createChooser(intent, getString(R.string.label_choose_email_app)));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(getString(R.string.usage_terms_and_privacy_url));

        btnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap after dismissal returns here, so startApp is not run twice.
                if(!dialog.isShowing())
                    return;
                dialog.dismiss();
                // The flag is stored before startApp, so onCreate skips the dialog on later
                // launches.
                PreferenceUtils.setBooleanPref(LauncherUI.this, "verify_usage_terms", true);
                startApp();
            }
        });
    }

    /**
     * NEW_TASK with CLEAR_TASK replaces the whole task, so this launcher is not left on the back
     * stack. The landing flag travels in the N_n_page extra.
     */
    private void openAccount(boolean landing) {
        Intent intent = new Intent(this, ActivityAccount.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("N_n_page", landing);

        startActivity(intent);
        // Zero enter and exit animations make the switch from the launcher instant.
        overridePendingTransition(0, 0);
    }

    /**
     * Skips all work when ApiClient.ipListReady is already set. Otherwise parseIpFromHost(true)
     * runs on a new thread so the UI thread is not blocked.
     */
    private void loadIpListAsync() {
        // if ready do not do it again
        if(ApiClient.ipListReady) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.parseIpFromHost(true);
            }
        }).start();
    }

    /**
     * Same as openAccount, but it targets ActivityHome and sets ACTION_MAIN on the intent.
     */
    private void openHome(boolean landing) {
        Intent intent = new Intent(this, ActivityHome.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("N_n_page", landing);

        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The two wrappers here serve the paths that never show a landing page.
     */
    private void openAccountPage() {
        openAccount(false);
    }

    private void openHomePage() {
        openHome(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The terms flag defaults to false, so a fresh install shows the terms dialog before
        // anything else runs.
        boolean verifyUsageTerms = PreferenceUtils.getBooleanPref(this, "verify_usage_terms", false);
        if(!verifyUsageTerms) {
            showUsageTerms();
        } else {
            startApp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
