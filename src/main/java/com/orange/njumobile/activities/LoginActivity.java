/*
 * Shows the login page of the server in a WebView, fills its login and password fields from
 * encrypted preferences, and saves the user's edits back through a JavaScript bridge. onCreate
 * sets up a splash fragment, the WebView and one LoginWebClient. LoginWebClient.onPageFinished
 * dismisses the splash, opens the regulation and data-transfer dialogs on the login page, and
 * injects scripts that fill the form and hook its onchange handlers to WebAppInterface. A URL
 * containing the redirect string starts DrawerActivity and closes this activity. The remember-me
 * state is loaded in onResume and saved in onPause, and checking the box first needs the policy
 * fragment's answer through isPolicyAccept.
 */
package com.orange.njumobile.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orange.njumobile.R;
import com.orange.njumobile.application.NjuApplication;
import com.orange.njumobile.controller.TypefaceHolder;
import com.orange.njumobile.exception.NjuException;
import com.orange.njumobile.fragments.PolicyFragment;
import com.orange.njumobile.fragments.RegulationFragment;
import com.orange.njumobile.fragments.TransferFragment;
import com.orange.njumobile.interfaces.PolicyDocumentClickListener;
import com.orange.njumobile.utils.AdvancedCrypto;
import com.orange.njumobile.utils.GlobalHelper;
import com.orange.njumobile.utils.Log;
import com.orange.njumobile.utils.NjuComScore;
import com.orange.njumobile.utils.SharedPrefs;

import javax.crypto.SecretKey;

/**
 * JavaScript has to stay on because both the form filling and the Android bridge run as scripts
 * inside the page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginActivity extends FragmentActivity implements View.OnClickListener,
        PolicyFragment.TermPolicyAcceptable {

    private static final String PASSTAG = "Password";
    private static final String LOGINTAG = "Login";
    private static final String SPTAG = "NjuLogin";
    /**
     * Static so that clearLoginCache can reach it without an instance; it stays null until the
     * first onCreate, and clearLoginCache checks for that.
     */
    private static WebView web;
    private CheckBox mRememberMeCheckBox;
    private SharedPrefs mSharedPrefs;
    private TextView mPolicyTextView;
    /**
     * Local asset pages shown after load errors; onBackPressed compares the current URL with them
     * to decide whether to finish.
     */
    public final static String ERROR_NONET_URL = "file:///android_asset/nonet.htm";
    public final static String ERROR_UPS_URL = "file:///android_asset/ups.htm";
    /**
     * These two strings are read as preference keys for boolean acceptance flags in
     * displayProperInfoDialog, not shown as text.
     */
    public final static String SERVICE_REGULATION_DIALOG = "check if service regulations are accepted";
    public final static String DATA_TRANSFER_DIALOG = "check if client accept condition";
    /**
     * Boolean intent extra; when true, showSplashIfNeeded skips the splash and shows the login
     * pane at once.
     */
    public final static String RESTART = "restart";
    /**
     * Mirrors the remember-me checkbox: onResume loads it, the checkbox listener and
     * isPolicyAccept update it, and onPause saves it.
     */
    private boolean checkBoxState;
    private Splash splash;
    private ImageButton refreshButton;
    private String loginRedirect;
    private String loginAddress;
    /**
     * True from the splash being added until the first onPageFinished; while set, back presses are
     * ignored and onResume leaves the splash alone.
     */
    private boolean popupVisible;
    /**
     * True while the policy fragment covers the login pane; back presses are ignored until
     * isPolicyAccept clears it.
     */
    private boolean fragmentPolicyVisible;
    private static final String ENCRYPTION_DIR = "njumobile_encryption";
    /**
     * %s receives the stored value inside single quotes, which is why callers pass it through
     * escapeJs first.
     */
    String LOAD_LOGIN = "javascript:document.getElementById('login-form').value='%s';";
    /**
     * Makes the page call WebAppInterface, registered as "Android" in onCreate, with the field's
     * new value whenever it changes.
     */
    String ON_CHANGE = "javascript:document.getElementById('login-form').onchange=function(){ Android.onLoginChange(document.getElementById('login-form').value); };";
    String LOAD_PASSWORD = "javascript:document.getElementById('password-form').value='%s';";
    String ON_PASSWORD_CHANGE = "javascript:document.getElementById('password-form').onchange=function(){ Android.onPasswordChange(document.getElementById('password-form').value); };";
    /**
     * onErrorList matches these as substrings of the page title, so a title such as "Error 503"
     * counts as an error.
     */
    private final static String[] ERRORS = {"403", "404", "409", "500", "503",};
    /**
     * One object serves as the WebViewClient and the DownloadListener, and it also supplies the
     * WebChromeClient.
     */
    private LoginWebClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // Runs after setContentView because the restart branch looks up login_pane in the inflated
        // layout.
        showSplashIfNeeded();

        runtimeInfo();

        refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        web = (WebView) findViewById(R.id.web_login);
        mRememberMeCheckBox = (CheckBox) findViewById(R.id.checkbox_remember_me);

        // change padding to fit screen size
        float dpi = getResources().getDisplayMetrics().density;
        // Adds ten density-independent pixels, rounded: at density 2.0, 2*10+0.5 = 20.5, so 20 px
        // are added; at 1.5, 15.5 gives 15 px.
        mRememberMeCheckBox.setPadding(
                mRememberMeCheckBox.getPaddingLeft() + (int) (dpi * 10 + 0.5f),
                mRememberMeCheckBox.getPaddingTop(), mRememberMeCheckBox.getPaddingRight(),
                mRememberMeCheckBox.getPaddingBottom());
        mRememberMeCheckBox.setOnClickListener(new PolicyClickListener(this));

        TypefaceHolder.setCrocanteTypeface(getApplicationContext(), findViewById(R.id.login_title),
                findViewById(R.id.checkbox_remember_me));

        mPolicyTextView = (TextView) findViewById(R.id.txt_private_policy_link);
        /** Create clickable string */
        String policy = getResources().getString(R.string.private_policy);

        mPolicyTextView.setText(GlobalHelper.createUnderlineText(policy));
        mPolicyTextView.setOnClickListener(new PolicyDocumentClickListener(this, getResources()
                .getString(R.string.policy_url)));
        // The full URL is server_address followed by login_page; onPageFinished tests these two
        // parts separately.
        loginAddress = getResources().getString(R.string.server_address);
        loginAddress += getResources().getString(R.string.login_page);
        loginRedirect = getResources().getString(R.string.login_redirect);

        try {
            // If this throws, mSharedPrefs stays null; every later use checks for null, and
            // isPolicyAccept tries to create it again.
            mSharedPrefs = new SharedPrefs(this);
        } catch (NjuException e) {
            Log.e(getClass().getName(), "", e);
        }

        refreshButton.setOnClickListener(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The name "Android" must match the object the ON_CHANGE and ON_PASSWORD_CHANGE scripts
        // call.
        web.addJavascriptInterface(new WebAppInterface(this), "Android");
        web.loadUrl(loginAddress);

        // transparent webview background; the webview takes focus when touched
        web.setBackgroundColor(Color.TRANSPARENT);
        web.requestFocus(View.FOCUS_DOWN);
        // Returning false lets the WebView still handle every touch; the listener only makes sure
        // the view has focus so the page's fields can take input.
        web.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        client = new LoginWebClient();
        web.setWebViewClient(client);
        web.setDownloadListener(client);
        web.setWebChromeClient(client.chromeClient);
        // Replaces the whole user agent, so the server sees only the string "Android".
        web.getSettings().setUserAgentString("Android");

        Log.d(getClass().getName(), "onCreate");
    }

    /**
     * Clears the WebView's cache and history and every cookie in the app's CookieManager; it does
     * nothing if no LoginActivity has run onCreate yet.
     */
    public static void clearLoginCache() {
        if (web != null) {
            web.clearCache(true);
            web.clearHistory();
            CookieManager.getInstance().removeAllCookie();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSharedPrefs != null) {
            checkBoxState = mSharedPrefs.Load(SharedPrefs.KEY_REMEMBERME_FLAG, false);
            // With remember-me off, the saved password preference is cleared on each resume.
            if (!checkBoxState) mSharedPrefs.ClearPasswordPreference();
            mRememberMeCheckBox.setChecked(checkBoxState);
        }
        try {
            // While the splash is still showing, onPageFinished dismisses it. After a RESTART
            // start, splash is null, and the exception from this call is caught below.
            if (!popupVisible) {
                splash.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // comScore tracking
        NjuComScore.getInstance(this).onEnterForeground();
        NjuComScore.getInstance(this).sendViewAction("Login activity is created");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSharedPrefs != null) {
            // Saves the in-memory flag, which isPolicyAccept may have set, instead of reading the
            // checkbox.
            mSharedPrefs.Save(SharedPrefs.KEY_REMEMBERME_FLAG, checkBoxState);
        }
        // comScore tracking
        NjuComScore.getInstance(this).onExitForeground();
    }

    private void runtimeInfo() {
        long tm = Runtime.getRuntime().totalMemory();
        Log.i(getClass().getName(), "tm: " + tm);

    }

    private void showSplashIfNeeded() {
        boolean restart = getIntent().getBooleanExtra(RESTART, false);
        // The splash is added as an ordinary fragment into the content view and pushed onto the
        // back stack, and popupVisible blocks back presses until the first page finishes.
        if (!restart) {
            Log.d(getClass().getName(), "Create a new splash screen");
            splash = new Splash();
            popupVisible = true;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, splash).addToBackStack(null).commit();
        } else {
            findViewById(R.id.login_pane).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only refreshButton is registered with this listener; it reloads the login page and hides
        // the button until the next error shows it again.
        web.loadUrl(loginAddress);
        refreshButton.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        if (popupVisible) return;
        if (fragmentPolicyVisible) return;
        // On an error page, back closes the activity; otherwise the task moves to the background
        // and the activity stays alive.
        if (ERROR_NONET_URL.equals(web.getUrl()) || ERROR_UPS_URL.equals(web.getUrl())) {
            finish();
        } else {
            moveTaskToBack(true);
        }

    }

    private class WebAppInterface {
        Context context;

        WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void onLoginChange(String data) {
            // These keys are the ones onPageFinished reads back. Changing one side loses the
            // stored value.
            saveEncryptedData(SharedPrefs.KEY_LOGIN_SECURE, data);
            Log.d(getClass().getName(), "Web interface called: onLoginChange method");
        }

        @JavascriptInterface
        public void onPasswordChange(String data) {
            saveEncryptedData(SharedPrefs.KEY_PASSWORD_SECURE, data);
            Log.d(getClass().getName(), "Web interface called: onPasswordChange method");
        }
    }

    private class PolicyClickListener implements View.OnClickListener {

        private Context mContext;

        public PolicyClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            // Without preferences the policy counts as not accepted, so checking the box always
            // opens the policy fragment.
            boolean isAccept = false;
            if (mSharedPrefs != null) {
                isAccept = mSharedPrefs.Load(SharedPrefs.KEY_PRIVATE_POLICY_ACCEPT, false);
            }
            CheckBox button = (CheckBox) v;
            // The click has already toggled the box, so isChecked gives the new state.
            checkBoxState = button.isChecked();

            if (checkBoxState)
                NjuComScore.getInstance(mContext).sendHiddenAction(
                        "Remember me checkbox was checked");

            // Only checking needs acceptance; unchecking just updates checkBoxState. The box stays
            // checked while the fragment is open, and isPolicyAccept sets the final state.
            if (checkBoxState && !isAccept) {
                fragmentPolicyVisible = true;
                checkIfHideKeyboard();
                createPolicyFragment(R.id.login_pane);
            }
        }
    }

    /**
     * Saves shared preferences encrypted
     ***/
    private void saveEncryptedData(final String key, final String data) {
        // The key comes from NjuApplication; if encryption or saving throws, the previously stored
        // value is left as it was.
        if (mSharedPrefs != null) {
            AdvancedCrypto crypto = AdvancedCrypto.getInstance(this);
            try {
                SecretKey secretKey = ((NjuApplication) getApplication()).getGeneratedKey();
                String encryptedData = crypto.encrypt(secretKey, data);
                mSharedPrefs.Save(key, encryptedData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns a non-null string: a missing key is decrypted as "", and a failed decryption,
     * a null result or missing preferences all give "".
     */
    private String loadEncryptedData(String key) {
        String data = null;
        if (mSharedPrefs != null) {
            String encryptedData = mSharedPrefs.Load(key, "");
            AdvancedCrypto crypto = AdvancedCrypto.getInstance(this);
            try {
                SecretKey secretKey = ((NjuApplication) getApplication()).getGeneratedKey();
                data = crypto.decrypt(secretKey, encryptedData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (data == null) {
            data = "";
        }
        return data;
    }

    /** Escapes a value for use inside a single-quoted JavaScript string. */
    private static String escapeJs(String value) {
        // Escapes backslashes first so that the backslashes added for quotes are not doubled:
        // O'Br\en becomes O\'Br\\en.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private class LoginWebClient extends WebViewClient implements DownloadListener {
        /**
         * Makes sure DrawerActivity is started once, even if several matching URLs arrive before
         * finish takes effect.
         */
        private boolean redirecting = false;
        public WebChromeClient chromeClient;

        public LoginWebClient() {
            Log.d(getClass().getName(), "LoginWebClient created");
            chromeClient = new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    // A matching title swaps the page for the local error page and shows the
                    // refresh button.
                    if (onErrorList(title)) {
                        Log.d(getClass().getName(), "Error received: " + title);
                        view.loadUrl(ERROR_UPS_URL);
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                    super.onReceivedTitle(view, title);
                }

                private boolean onErrorList(String title) {
                    for (String error : ERRORS) {
                        if (title.contains(error)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the login WebView is checked. Returning the base result lets the WebView go on
            // loading the URL while the new activity starts.
            if (view.getId() == R.id.web_login) {
                if (url.contains(loginRedirect) && !redirecting) {
                    redirecting = true;
                    Intent intent = new Intent(LoginActivity.this, DrawerActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }


        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(getClass().getName(), "Page has finished loading with url: " + url);
            if (url.contains(getResources().getString(R.string.login_page))) {
                displayProperInfoDialog();
                Log.d(this, "loginAddres is catched");
            }
            // The checkbox appears only after the first page load of any kind.
            mRememberMeCheckBox.setVisibility(View.VISIBLE);
            // Only the first finished load dismisses the splash and reveals the login pane;
            // popupVisible is cleared first so that onResume and onBackPressed stop treating the
            // splash as visible.
            if (popupVisible) {
                try {
                    popupVisible = false;
                    splash.dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LoginActivity.this.findViewById(R.id.login_pane).setVisibility(View.VISIBLE);
            }

            // Runs after every page load of the login server; other sites and error pages get
            // no credentials.
            if (url.startsWith(getResources().getString(R.string.server_address))) {
                String login=null, password=null;
                if (mSharedPrefs != null) {
                    login = loadEncryptedData(SharedPrefs.KEY_LOGIN_SECURE);
                    password = loadEncryptedData(SharedPrefs.KEY_PASSWORD_SECURE);
                }

                // evaluateJavascript exists from KitKat on; older versions run the same scripts as
                // javascript: URLs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    web.evaluateJavascript(String.format(LOAD_LOGIN, escapeJs(login)), null);
                    web.evaluateJavascript(ON_CHANGE, null);
                    web.evaluateJavascript(String.format(LOAD_PASSWORD, escapeJs(password)), null);
                    web.evaluateJavascript(ON_PASSWORD_CHANGE, null);
                } else {
                    web.loadUrl(ON_CHANGE);
                    web.loadUrl(String.format(LOAD_LOGIN, escapeJs(login)));
                    web.loadUrl(ON_PASSWORD_CHANGE);
                    web.loadUrl(String.format(LOAD_PASSWORD, escapeJs(password)));
                }
            }

            super.onPageFinished(view, url);
        }

        private boolean checkInternetConnection() {
            // No active network, or one that is not connected, counts as offline.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
                    .isConnected());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Log.d(getClass().getName(), "Received errorCode: " + errorCode + "; Description: "
                    + description + "; Failing url: " + failingUrl);
            // Offline failures get the no-network page, and any other failure gets the general
            // error page. Both show the refresh button.
            if (!checkInternetConnection()) {
                view.loadUrl(ERROR_NONET_URL);
            } else {
                view.loadUrl(ERROR_UPS_URL);
            }
            refreshButton.setVisibility(View.VISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                String mimetype, long contentLength) {
            // Any download is handed to another app through ACTION_VIEW; if no app handles the
            // URL, startActivity throws ActivityNotFoundException.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private void checkIfHideKeyboard() {
        // The keyboard is hidden only when the WebView has focus; the checkbox's window token
        // works because both views are in the same window.
        if (web.hasFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mRememberMeCheckBox.getWindowToken(), 0);
        }
    }

    @Override
    public void isPolicyAccept(boolean isAccepted) {
        fragmentPolicyVisible = false;
        if (isAccepted) {
            if (mSharedPrefs != null) {
                mSharedPrefs.Save(SharedPrefs.KEY_PRIVATE_POLICY_ACCEPT, isAccepted);
            } else {
                try {
                    // Tries again to create preferences that failed in onCreate, so acceptance can
                    // still be stored.
                    mSharedPrefs = new SharedPrefs(this);
                    mSharedPrefs.Save(SharedPrefs.KEY_PRIVATE_POLICY_ACCEPT, isAccepted);
                } catch (NjuException e) {
                    Log.e(getClass().getName(), "", e);
                }
            }
            checkBoxState = true;
            mRememberMeCheckBox.setChecked(true);
            removePolicyFragmentFromStack();
        } else {

            checkBoxState = false;
            mRememberMeCheckBox.setChecked(false);
            removePolicyFragmentFromStack();
        }
    }

    public void createPolicyFragment(int id) {
        Fragment policy = new PolicyFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter,
                R.anim.pop_exit);
        // Replaces whatever the container holds. commitAllowingStateLoss avoids an exception if
        // the activity state has already been saved.
        transaction.replace(id, policy);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    public void removePolicyFragmentFromStack() {
        // Pops the most recent back-stack entry, which is the one createPolicyFragment pushed.
        getSupportFragmentManager().popBackStack();
    }

    public void displayProperInfoDialog() {
        if (mSharedPrefs != null) {
            // Example: regulations accepted and transfer not accepted, with no "Data transfer
            // dialog" present, opens the transfer dialog. With both flags true, no dialog opens.
            boolean clientAcceptCondition = mSharedPrefs.Load(DATA_TRANSFER_DIALOG, false);
            boolean regulationsAccepted = mSharedPrefs.Load(SERVICE_REGULATION_DIALOG, false);
            RegulationFragment dialog = (RegulationFragment) getSupportFragmentManager()
                    .findFragmentByTag("Regulation dialog");

            // The tag lookups stop repeated login-page loads from stacking dialogs. The transfer
            // dialog follows only once the regulations are accepted.
            if (!regulationsAccepted && dialog == null) {
                displayServiceRegulationDialog();
            } else if (!clientAcceptCondition && regulationsAccepted && getSupportFragmentManager()
                    .findFragmentByTag("Data transfer dialog") == null) {
                displayDataTransferDialog();
            }
        }
    }

    private void displayDataTransferDialog() {
        TransferFragment dialog = new TransferFragment();
        // Accepting only logs; any flag under DATA_TRANSFER_DIALOG is handled outside this class.
        dialog.setOnDataTransferListener(new TransferFragment.DataTransferAcceptListener() {
            @Override
            public void onOkClickSelected() {
                Log.i(this, "All documents are accepted");
            }
        });
        dialog.show(getSupportFragmentManager(), "Data transfer dialog");

    }

    private void displayServiceRegulationDialog() {
        RegulationFragment regulation = new RegulationFragment();
        regulation.setOnRegulationAcceptListener(new RegulationFragment.RegulationAcceptListener() {

            @Override
            public void regulationAccepted() {
                // Chains straight to the transfer dialog without checking the stored flags again.
                displayDataTransferDialog();
            }
        });
        regulation.show(getSupportFragmentManager(), "Regulation dialog");
    }

}
