/*
 * A single WebViewClient, with an inner WebChromeClient, is shared by every web view. setViews
 * binds the web view, the activity and its loading and refresh views, and must be called before
 * any callback runs. Failed loads, and pages whose title contains a code from ERRORS, are reloaded
 * three times, and the fourth failure shows a bundled error page. A link containing LOGIN_URL_PART
 * restarts LoginActivity and finishes the current activity. Cookies, cache and history are cleared
 * either by a daemon timer five minutes after resetCookies or at once by resetCookiesImmediately.
 */
package com.orange.njumobile.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.orange.njumobile.R;
import com.orange.njumobile.activities.LoginActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton web view client handling load errors, login redirects and cookie cleanup.
 * 
 */
public class WebClient extends WebViewClient {

    public static final String LOGIN_URL_PART = "logowanie";
    public static final String ERROR_UPS_URL = "file:///android_asset/ups.htm";
	public static final String ERROR_NONET_URL = "file:///android_asset/nonet.htm";
    private View waitBar;
    private View refreshButton;

        /**
     * The web view.
     */
    private WebView web;
    private ChromeClient chromeClient;
    private int errorCounter = 0;
    private Timer cleanAndClearTimer;
    private Activity activity;

    /**
     * Titles are matched by substring, so a title containing 5000 also counts as error 500.
     */
    private static final String[] ERRORS =
        {"403","404","409", "500", "503", };

    public class ChromeClient extends WebChromeClient {

        /**
         * Counted apart from the outer client's errorCounter, so title errors and load errors each
         * allow their own three retries.
         */
        private int errorCounter = 0;

        public ChromeClient(){
            super();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (onErrorList(title)){
                errorCounter++;
                // Errors one to three reload the page; the fourth raises the counter to 4, shows
                // the error page and resets it to 0.
                if(errorCounter > 3) {
                    view.loadUrl(ERROR_UPS_URL);
                    errorCounter = 0;
                } else {
                    view.reload();
                }
                // The busy state returns here and is cleared by onProgressChanged once loading
                // reaches 100.
                waitBar.setVisibility(ProgressBar.VISIBLE);
                refreshButton.setVisibility(ProgressBar.GONE);
                view.clearHistory();
            }
        super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress > 99){
                waitBar.setVisibility(ProgressBar.GONE);
                refreshButton.setVisibility(ProgressBar.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }

        private boolean onErrorList(String title){
            for (String error : ERRORS){
                if (title.contains(error)){
                    return true;
                }
            }
            return false;
        }
    };



    /**
     * Instantiates a new web client.
     */
    private WebClient() {
        super();
    }


	/**
	 * volatile, together with the double-checked lock in getInstance, keeps threads from seeing a
	 * half-built instance or creating two.
	 */
	private static volatile WebClient instance = null;

	public static WebClient getInstance() {
		if (instance == null) {
			synchronized (WebClient.class) {
				if (instance == null) {
					instance = new WebClient();
				}
			}
		}
		return instance;
	}

    public void setViews(WebView web, Activity activity){
        waitBar = activity.findViewById(R.id.loadingBar);
        refreshButton = activity.findViewById(R.id.refreshButton);
        // A new ChromeClient is made on each call, so its retry counter restarts for every bound
        // view.
        chromeClient = new ChromeClient();
        this.web = web;
        this.activity = activity;
    }

    public void resetCookies(){
        if (cleanAndClearTimer != null) {
            cleanAndClearTimer.cancel();
        }
        // A cancelled Timer cannot be scheduled again, so a new one is made each time. The delay 5
        // * 60 * 1000 is 300000 ms, five minutes.
        cleanAndClearTimer = new Timer("NjuCleaner", true);
        cleanAndClearTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                clearCookies();
            }
        }, 5 * 60 * 1000);
    }

    public void resetCookiesImmediately(){
        if (cleanAndClearTimer != null) {
            cleanAndClearTimer.cancel();
        }
        clearCookies();
    }

    private void clearCookies(){
        // The timer calls this off the UI thread, and WebView methods must run on the UI thread,
        // so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                if (web == null) {
                    return;
                }
                web.clearCache(true);
                web.clearHistory();
                CookieSyncManager.createInstance(web.getContext());
                CookieManager.getInstance().removeAllCookie();
            }
        });
    }

    public void cancelResetCookies(){
        if (cleanAndClearTimer != null) {
            cleanAndClearTimer.cancel();
        }
    }

	private boolean checkInternetConnection() {
		// Check if device can access net
		boolean netOn = false;
		ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected()) {
			netOn = true;
		}
		return netOn;
	}

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// With no connection, the offline page is loaded without touching the retry counter or the
		// busy views.
		if (!checkInternetConnection()) {
			view.loadUrl(ERROR_NONET_URL);
        } else {
            errorCounter++;
            if(errorCounter > 3) {
				view.loadUrl(ERROR_UPS_URL);
                errorCounter = 0;
			} else {
				view.reload();
			}
			waitBar.setVisibility(ProgressBar.VISIBLE);
			refreshButton.setVisibility(ProgressBar.GONE);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        CookieManager.getInstance().getCookie(url);
    	// Any URL containing the part anywhere, including in its query, counts as a login page.
    	if (url.contains(LOGIN_URL_PART)) {
    		Intent intent = new Intent(activity, LoginActivity.class);
    		intent.putExtra("restart", true);
    		if (activity != null) {
    			activity.startActivity(intent);
    			activity.finish();
    			return true;
    		} else {
    			// Returning false lets the WebView load the URL itself.
    			return false;	
			}
    	}
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

	public WebChromeClient getChromeClient() {
        return chromeClient;
    }

}
