/*
 * Drives LoginActivity from a device-style launch through splash, first-run documents, remember-me
 * and its policy, credential storage and refill, the jump to the main screen, error pages, back
 * presses and the policy PDFs. Each test builds its state with the AppTestBase helpers: launch()
 * for a fresh start, finishPage() to play the WebView's load end, loginPageLoaded() for a
 * returning user, and serve() for the loopback site behind the JVM proxy. Preferences persist
 * across repeated launch() calls within one test, so later launches see what earlier ones saved.
 */
package com.orange.njumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orange.njumobile.activities.DrawerActivity;
import com.orange.njumobile.activities.LoginActivity;
import com.orange.njumobile.activities.Splash;
import com.orange.njumobile.fragments.PolicyFragment;
import com.orange.njumobile.utils.AdvancedCrypto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class LoginActivityTest extends AppTestBase {

    /**
     * The URL the WebView loads first; refresh after an error returns to it.
     */
    private static String loginPage() {
        return string(R.string.server_address) + string(R.string.login_page);
    }

    @Test
    public void startShowsSplashUntilLoginPageFinishes() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = launch().get();

        // The key used to encrypt credentials must already exist once the activity is set up.
        assertNotNull(app().getGeneratedKey());
        WebView web = login.findViewById(R.id.web_login);
        assertEquals(loginPage(), shadowOf(web).getLastLoadedUrl());
        assertTrue(login.getSupportFragmentManager().getFragments().get(0) instanceof Splash);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_pane).getVisibility());

        // Only the page's load end hides the splash and shows the login pane; betaText belongs to
        // the splash, so it is then gone.
        finishPage(web);
        assertNull(login.findViewById(R.id.betaText));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_pane).getVisibility());
    }

    @Test
    public void restartShowsLoginPaneWithoutSplash() {
        // A RESTART start skips the splash: the pane is visible right after setup, with no page
        // finish.
        Intent restart = new Intent(app(), LoginActivity.class).putExtra(LoginActivity.RESTART, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertNull(login.findViewById(R.id.betaText));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_pane).getVisibility());
    }

    @Test
    public void firstRunDocumentsShowUntilAccepted() throws Exception {
        LoginActivity login = launch().get();
        WebView web = login.findViewById(R.id.web_login);
        finishPage(web);
        Dialog regulation = dialog(login, "Regulation dialog").getDialog();
        ImageButton accept = regulation.findViewById(R.id.btn_regulation_accept);
        // The accept button shows the off image and ignores clicks until the service checkbox is
        // ticked.
        assertEquals(R.drawable.akceptuje_off, shadowOf(accept.getDrawable()).getCreatedFromResId());

        accept.performClick();
        assertTrue(regulation.isShowing());
        regulation.findViewById(R.id.cb_regulation_service).performClick();
        assertEquals(R.drawable.akceptuje, shadowOf(accept.getDrawable()).getCreatedFromResId());
        accept.performClick();
        idle();
        assertFalse(regulation.isShowing());
        // Accepting dismisses the dialog and saves its flag; the data transfer dialog follows.
        assertTrue(prefs().Load(LoginActivity.SERVICE_REGULATION_DIALOG, false));

        Dialog transfer = dialog(login, "Data transfer dialog").getDialog();
        transfer.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(transfer.isShowing());
        assertTrue(prefs().Load(LoginActivity.DATA_TRANSFER_DIALOG, false));

        // Once both flags are saved, a later page finish shows neither dialog.
        finishPage(web);
        assertNull(dialog(login, "Regulation dialog"));
        assertNull(dialog(login, "Data transfer dialog"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void documentDenyOrBackClosesLogin() throws Exception {
        LoginActivity login = launch().get();
        finishPage(login.findViewById(R.id.web_login));
        // Denying the regulations finishes the activity.
        dialog(login, "Regulation dialog").getDialog().findViewById(R.id.btn_regulation_deny).performClick();
        assertTrue(login.isFinishing());

        login = launch().get();
        finishPage(login.findViewById(R.id.web_login));
        Dialog regulation = dialog(login, "Regulation dialog").getDialog();
        // Back is acted on at key release: the press alone leaves the activity open, and the
        // release finishes it.
        regulation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(login.isFinishing());
        regulation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());

        // With the regulations already accepted, the next launch goes straight to the transfer
        // dialog; back there finishes without saving its flag.
        prefs().Save(LoginActivity.SERVICE_REGULATION_DIALOG, true);
        login = launch().get();
        finishPage(login.findViewById(R.id.web_login));
        Dialog transfer = dialog(login, "Data transfer dialog").getDialog();
        transfer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        assertFalse(prefs().Load(LoginActivity.DATA_TRANSFER_DIALOG, false));
    }

    private static PolicyFragment shownPolicy(LoginActivity login) {
        Fragment policy = login.getSupportFragmentManager().findFragmentById(R.id.login_pane);
        // Returns null unless an added PolicyFragment fills the pane, so tests can assert it has
        // been removed.
        return policy instanceof PolicyFragment && policy.isAdded() ? (PolicyFragment) policy : null;
    }

    @Test
    public void rememberMeAsksForPolicyAndKeepsPassword() throws Exception {
        ActivityController<LoginActivity> controller = loginPageLoaded();
        LoginActivity login = controller.get();
        CheckBox rememberMe = login.findViewById(R.id.checkbox_remember_me);
        // With no stored policy acceptance, ticking remember-me shows the policy instead of the
        // password being kept.
        rememberMe.performClick();
        idle();
        PolicyFragment policy = shownPolicy(login);
        // Started after the page has loaded, so only the policy link goes to the loopback server.
        serve();
        policy.getView().findViewById(R.id.txt_policy_web_link).performClick();
        assertEquals("/mobile/polityka_prywatnosci.pdf null", requests.get(0));
        policy.getView().findViewById(R.id.btn_policy_accept).performClick();
        idle();
        assertNull(shownPolicy(login));
        assertTrue(rememberMe.isChecked());
        // Accepting removes the policy, keeps the box ticked and saves the acceptance.
        assertTrue(prefs().Load("policy_accept", false));

        prefs().Save("__b", "stored");
        controller.pause();
        // Pause saves the remember-me flag, and a stored password survives pause and resume while
        // it is set.
        assertTrue(prefs().Load("rememberme", false));
        controller.resume();
        assertEquals("stored", prefs().Load("__b", ""));
    }

    @Test
    public void rememberMeDeniedOrUncheckedWipesPassword() throws Exception {
        ActivityController<LoginActivity> controller = loginPageLoaded();
        LoginActivity login = controller.get();
        CheckBox rememberMe = login.findViewById(R.id.checkbox_remember_me);
        rememberMe.performClick();
        idle();
        // Back while the policy shows neither moves the task back nor closes it.
        login.onBackPressed();
        assertFalse(shadowOf(login).isTaskMovedToBack());
        shownPolicy(login).getView().findViewById(R.id.btn_policy_deny).performClick();
        idle();
        assertNull(shownPolicy(login));
        // Denying unticks the box and stores no acceptance.
        assertFalse(rememberMe.isChecked());
        assertFalse(prefs().Load("policy_accept", false));

        // With acceptance already stored, ticking skips the policy.
        prefs().Save("policy_accept", true);
        rememberMe.performClick();
        idle();
        assertNull(shownPolicy(login));
        assertTrue(rememberMe.isChecked());
        rememberMe.performClick();
        prefs().Save("__b", "stored");
        controller.pause().resume();
        // The default true proves pause wrote false; unticking also wipes the stored password.
        assertFalse(prefs().Load("rememberme", true));
        assertFalse(prefs().Contains("__b"));
    }

    @Test
    public void credentialsAreStoredEncryptedAndRefilled() throws Exception {
        LoginActivity login = loginPageLoaded().get();
        WebView web = login.findViewById(R.id.web_login);
        // The page script's bridge is registered under the name "Android"; its methods are called
        // by reflection as the page would call them.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        for (String[] call : new String[][]{{"onLoginChange", "jan.kowalski"}, {"onPasswordChange", "ta'jne"}}) {
            java.lang.reflect.Method method = bridge.getClass().getMethod(call[0], String.class);
            // setAccessible lets invoke succeed even when the bridge's class is not accessible
            // from this package.
            method.setAccessible(true);
            method.invoke(bridge, call[1]);
        }
        String storedLogin = prefs().Load("__a", "");
        assertFalse(storedLogin.contains("jan.kowalski"));
        // Login and password are stored only in encrypted form; decrypting with the app's
        // generated key gives the typed login back.
        assertEquals("jan.kowalski", AdvancedCrypto.getInstance(app()).decrypt(app().getGeneratedKey(), storedLogin));
        assertFalse(prefs().Load("__b", "").contains("ta'jne"));

        scripts(web).scripts.clear();
        finishPage(web);
        assertTrue(scripts(web).scripts.contains(
                "javascript:document.getElementById('login-form').value='jan.kowalski';"));
        // The apostrophe reaches the script as \' so the JavaScript string literal stays closed.
        assertTrue(scripts(web).scripts.contains(
                "javascript:document.getElementById('password-form').value='ta\\'jne';"));
        // The second injected script wires the login field back to the bridge.
        assertTrue(scripts(web).scripts.get(1).contains("Android.onLoginChange("));

        web.loadUrl("https://www.inna.example/logowanie/");
        scripts(web).scripts.clear();
        finishPage(web);
        // A page on another host gets no credentials injected.
        assertTrue(scripts(web).scripts.isEmpty());
    }

    @Test
    public void loginRedirectStartsMainScreenOnce() throws Exception {
        LoginActivity login = loginPageLoaded().get();
        WebView web = login.findViewById(R.id.web_login);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String account = string(R.string.server_address) + string(R.string.login_redirect);
        // The login page itself starts nothing.
        client.shouldOverrideUrlLoading(web, loginPage());
        assertNull(shadowOf(login).getNextStartedActivity());
        client.shouldOverrideUrlLoading(web, account);
        // A second account URL starts no second DrawerActivity: exactly one is started and the
        // activity finishes.
        client.shouldOverrideUrlLoading(web, account + "faktury/");
        assertEquals(DrawerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.isFinishing());
    }

    @Test
    public void errorPagesShowRefreshAndRefreshReloadsLogin() throws Exception {
        LoginActivity login = loginPageLoaded().get();
        WebView web = login.findViewById(R.id.web_login);
        View refresh = login.findViewById(R.id.refreshButton);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // A normal title leaves the login page loaded and refresh hidden.
        chrome.onReceivedTitle(web, "Logowanie 2026");
        assertEquals(loginPage(), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, refresh.getVisibility());
        // The login page is reloaded before each code, so every error title is seen from that page
        // and must send it to the error page.
        for (String code : new String[]{"403", "404", "409", "500", "503"}) {
            web.loadUrl(loginPage());
            chrome.onReceivedTitle(web, "Error " + code);
            assertEquals(LoginActivity.ERROR_UPS_URL, shadowOf(web).getLastLoadedUrl());
        }
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // Refresh reloads the login page and hides itself.
        refresh.performClick();
        assertEquals(loginPage(), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, refresh.getVisibility());

        // Online, a load error shows the general error page; with no active network it shows the
        // no-network page, and refresh stays visible.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", loginPage());
        assertEquals(LoginActivity.ERROR_UPS_URL, shadowOf(web).getLastLoadedUrl());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", loginPage());
        assertEquals(LoginActivity.ERROR_NONET_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, refresh.getVisibility());
    }

    @Test
    public void backIsIgnoredUnderSplashMovesBackOnPageAndClosesOnError() throws Exception {
        documentsAccepted();
        LoginActivity login = launch().get();
        WebView web = login.findViewById(R.id.web_login);
        // Under the splash, back does nothing.
        login.onBackPressed();
        assertFalse(shadowOf(login).isTaskMovedToBack());
        assertFalse(login.isFinishing());

        finishPage(web);
        login.onBackPressed();
        // On the loaded page, back moves the task to the background without finishing.
        assertTrue(shadowOf(login).isTaskMovedToBack());
        assertFalse(login.isFinishing());

        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "503 Service Unavailable");
        // After an error title, back closes the activity.
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void policyLinkDownloadsPdfOnceAndOffersItToViewer() throws Exception {
        serve();
        // The proxy properties still name the stopped server's port, so the first download attempt
        // fails.
        server.stop(0); // the site cannot be reached at first
        LoginActivity login = loginPageLoaded().get();
        TextView link = login.findViewById(R.id.txt_private_policy_link);
        assertEquals(string(R.string.private_policy), link.getText().toString());

        link.performClick();
        idle();
        File pdf = new File(app().getFilesDir(), "njumobile_private_policy/nju_private_policy.pdf");
        assertFalse(pdf.exists());
        // A failed download leaves no file and shows this toast.
        assertEquals("Nie uda\u0142o si\u0119 pobra\u0107 pliku", ShadowToast.getTextOfLatestToast());

        // A new server on a fresh port; the request log is shared with the stopped one, which
        // logged nothing.
        serve();
        link.performClick();
        idle();
        assertEquals("/mobile/polityka_prywatnosci.pdf", new String(Files.readAllBytes(pdf.toPath()), "UTF-8"));
        // The file is saved, but with no PDF viewer installed nothing is started.
        assertNull(shadowOf(login).getNextStartedActivity());

        installPdfViewer();
        link.performClick();
        idle();
        // The third click reuses the saved file, so the log still holds only the second click's
        // request.
        assertEquals(1, requests.size());
        Intent chooser = shadowOf(login).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The file is offered through a content URI under the app's authority, wrapped in a
        // chooser.
        assertEquals(Uri.parse("content://com.orange.njumobile/policy/nju_private_policy.pdf"), view.getData());
    }

    @Test
    public void regulationLinkOpensRegulationPdf() throws Exception {
        serve();
        installPdfViewer();
        LoginActivity login = launch().get();
        finishPage(login.findViewById(R.id.web_login));
        TextView description = dialog(login, "Regulation dialog").getDialog().findViewById(R.id.regulation_description);
        Spanned text = (Spanned) description.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The regulation text carries a clickable span over the words "Regulamin serwisu".
        assertEquals("Regulamin serwisu", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        links[0].onClick(description);
        idle();
        assertEquals("/mobile/regulamin_serwisu.pdf null", requests.get(0));
        Intent view = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The regulation PDF is fetched and offered through the same content authority.
        assertEquals(Uri.parse("content://com.orange.njumobile/policy/service_regulation.pdf"), view.getData());
    }
}
