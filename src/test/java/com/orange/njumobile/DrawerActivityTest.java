/*
 * Drives the main screen as a logged-in user sees it: every test starts from login(), which takes
 * LoginActivity through its redirect and builds DrawerActivity from the intent it sends. The tests
 * then tap menu rows, click buttons or call the WebView's client callbacks directly, and check the
 * outcome through Robolectric shadows, SharedPrefs, the CookieManager singleton and, for
 * downloads, the loopback server's request log. Menu rows are found by their relative url, so the
 * tests hold as long as those urls stay in the webpages array. Singletons and the server are reset
 * after each test, so state does not leak between tests.
 */
package com.orange.njumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.njumobile.activities.DrawerActivity;
import com.orange.njumobile.activities.LoginActivity;
import com.orange.njumobile.controller.WebClient;
import com.orange.njumobile.flymenu.FlyMenu;
import com.orange.njumobile.flymenu.MenuArrayAdapter;
import com.orange.njumobile.model.MenuLink;
import com.orange.njumobile.utils.NjuComScore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

public class DrawerActivityTest extends AppTestBase {

    /**
     * The invoice page as the WebView loads it; the assertions expect server_address plus the row
     * url "mojekonto/faktury/" to equal this string exactly.
     */
    private static final String INVOICES = "https://www.telo.example/mobile/mojekonto/faktury/";

    private static WebView page(DrawerActivity drawer) {
        return drawer.findViewById(R.id.web);
    }

    private static String title(DrawerActivity drawer) {
        return ((TextView) drawer.findViewById(R.id.title)).getText().toString();
    }

    /**
     * The cast fails with ClassCastException if the menu list is ever given another adapter type.
     */
    private static MenuArrayAdapter menu(DrawerActivity drawer) {
        return (MenuArrayAdapter) ((ListView) drawer.findViewById(R.id.menu_list)).getAdapter();
    }

    /** Taps the menu row whose url is the given one. */
    private static void choose(DrawerActivity drawer, String url) {
        ListView list = drawer.findViewById(R.id.menu_list);
        for (int row = 0; row < list.getCount(); row++) {
            if (((MenuLink) list.getItemAtPosition(row)).getUrl().equals(url)) {
                // A null view is passed because the listener under test is expected to use only
                // the position; position and id are both the row index.
                list.performItemClick(null, row, row);
                // Runs posted work, such as fragment transactions started by the click, before the
                // caller asserts.
                idle();
                return;
            }
        }
        // A missing row fails the test here instead of leaving the caller to assert against an
        // unchanged screen.
        throw new AssertionError("no row " + url);
    }

    private static Dialog shown(DrawerActivity drawer, String tag) {
        // Throws NullPointerException if no fragment has the tag; the visible-dialog check then
        // makes the lookup an assertion.
        Dialog dialog = dialog(drawer, tag).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void menuRowsLoadPagesIntoOneWebFragment() throws Exception {
        DrawerActivity drawer = login().get();
        String[] rows = app().getResources().getStringArray(R.array.webpages);
        MenuArrayAdapter adapter = menu(drawer);
        // The list is the webpages array plus one extra last row, which reads "wyloguj się" when
        // remember-me is not set.
        assertEquals(rows.length + 1, adapter.getCount());
        assertEquals("wyloguj si\u0119", adapter.getItem(rows.length).getName());
        MenuLink first = adapter.getItem(0);
        assertEquals(string(R.string.server_address) + first.getUrl(), shadowOf(page(drawer)).getLastLoadedUrl());
        assertEquals(first.getName(), title(drawer));
        // 22sp converted to pixels with the test device's display metrics; the adapter's size map
        // must hold this value for the first row, within 0.01.
        float rowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, app().getResources().getDisplayMetrics());
        assertEquals(rowSize, adapter.getTextSizeMap().get(first.getName()), 0.01f);

        choose(drawer, "mojekonto/faktury/");
        assertEquals(INVOICES, shadowOf(page(drawer)).getLastLoadedUrl());
        assertEquals("faktury", title(drawer));
        // A link followed inside the invoice page; choosing the invoice row again keeps this
        // deeper URL, so picking the current row does not reload it.
        page(drawer).loadUrl(INVOICES + "2026/");
        choose(drawer, "mojekonto/faktury/");
        assertEquals(INVOICES + "2026/", shadowOf(page(drawer)).getLastLoadedUrl());
        drawer.findViewById(R.id.refreshButton).performClick();
        // Refresh returns to the row's own URL and drops the deeper path.
        assertEquals(INVOICES, shadowOf(page(drawer)).getLastLoadedUrl());
        assertEquals(1, drawer.getSupportFragmentManager().getFragments().size());
        // After switching to the about row, refresh still reloads the last web row, and only one
        // fragment is kept for web pages.
        choose(drawer, "about");
        drawer.findViewById(R.id.refreshButton).performClick();
        assertEquals(INVOICES, shadowOf(page(drawer)).getLastLoadedUrl());
        assertTrue(drawer.onCreateOptionsMenu(new RoboMenu(drawer)));
    }

    @Test
    public void flyMenuSlidesByButtonAndEdgeDrag() throws Exception {
        DrawerActivity drawer = login().get();
        FlyMenu flyMenu = drawer.findViewById(R.id.drawer_layout);
        View logo = drawer.findViewById(R.id.img_hiding_potato);
        assertFalse(flyMenu.isOpened());
        drawer.findViewById(R.id.menu_button).performClick();
        // View animations run for real here, so a second of looper time lets the slide finish
        // before its state is read.
        idleFor(1000);
        assertTrue(flyMenu.isOpened());
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNotNull(logo.getAnimation());
        drawer.findViewById(R.id.menu_button).performClick();
        idleFor(1000);
        assertFalse(flyMenu.isOpened());

        // The edge drag shares one down time: down at x 10, move to 120 after 50 ms, up at 250
        // after 100 ms, all at y 200, and it ends with the menu open.
        long t = SystemClock.uptimeMillis();
        flyMenu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        flyMenu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 200, 0));
        flyMenu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 200, 0));
        idleFor(1000);
        assertTrue(flyMenu.isOpened());
        // Choosing a row while the menu is open also slides it shut.
        choose(drawer, "mojekonto/faktury/");
        idleFor(1000);
        assertFalse(flyMenu.isOpened());
    }

    @Test
    public void pageProgressHidesWaitBarAndSessionEndRestartsLogin() throws Exception {
        DrawerActivity drawer = login().get();
        WebView web = page(drawer);
        View waitBar = drawer.findViewById(R.id.loadingBar);
        assertEquals(View.VISIBLE, waitBar.getVisibility());
        // Full progress hides the wait bar and shows the refresh button in its place.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, waitBar.getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.refreshButton).getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load ordinary site pages itself, and the activity stays open.
        assertFalse(client.shouldOverrideUrlLoading(web, INVOICES));
        assertFalse(drawer.isFinishing());
        // A jump to the login page means the session ended: the client takes the URL and restarts
        // LoginActivity with RESTART set, finishing this screen.
        assertTrue(client.shouldOverrideUrlLoading(web, string(R.string.server_address) + string(R.string.login_page)));
        Intent restart = shadowOf(drawer).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(LoginActivity.RESTART, false));
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void errorTitleReloadsThreeTimesThenShowsUps() throws Exception {
        WebView web = page(login().get());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String url = shadowOf(web).getLastLoadedUrl();
        // A normal title causes no reload.
        chrome.onReceivedTitle(web, "Moje konto");
        assertEquals(0, shadowOf(web).getReloadInvocations());
        // Each of the first three error titles reloads the same URL once, so the reload count
        // rises 1, 2, 3 while the loaded URL stays unchanged.
        for (int attempt = 1; attempt <= 3; attempt++) {
            chrome.onReceivedTitle(web, "500 Internal Server Error");
            assertEquals(attempt, shadowOf(web).getReloadInvocations());
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
        }
        // The fourth error title gives up on reloading and loads the error page.
        chrome.onReceivedTitle(web, "500 Internal Server Error");
        assertEquals(WebClient.ERROR_UPS_URL, shadowOf(web).getLastLoadedUrl());
        chrome.onReceivedTitle(web, "Error 409");
        // Across these last two error titles exactly one more reload is counted, which brings the
        // total to 4.
        assertEquals(4, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void loadErrorRetriesOnlineAndShowsNoNetOffline() throws Exception {
        WebView web = page(login().get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // -8 and -2 are WebViewClient's timeout and host-lookup codes; with a network present, an
        // error reloads once.
        client.onReceivedError(web, -8, "timeout", INVOICES);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the error loads the no-network page without reloading, so the count
        // stays at 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onReceivedError(web, -2, "host lookup", INVOICES);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(WebClient.ERROR_NONET_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void leavingSchedulesCookieWipeAndReturningCancelsIt() throws Exception {
        ActivityController<DrawerActivity> drawer = login();
        CookieManager.getInstance().setCookie(INVOICES, "sesja=abc123");
        drawer.pause();
        // Reads the private wipe timer by reflection. Scheduling a dummy task 60 s ahead succeeds
        // only while the timer is not cancelled, and it never runs during the test.
        Timer wipe = (Timer) field(WebClient.class, "cleanAndClearTimer").get(WebClient.getInstance());
        wipe.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000);
        // The cookie is still present right after the pause, so the wipe is delayed rather than
        // done at once.
        assertEquals("sesja=abc123", CookieManager.getInstance().getCookie(INVOICES));
        // Resume cancels the timer; java.util.Timer then rejects any new task with
        // IllegalStateException.
        drawer.resume();
        assertThrows(IllegalStateException.class, () -> wipe.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void invoiceDownloadSavesFileWithSessionCookieAndOffersPdf() throws Exception {
        // The loopback server answers through the JVM's http proxy settings, so the URLs below are
        // switched to plain http to reach it.
        serve();
        DrawerActivity drawer = login().get();
        File downloads = new File(Environment.getExternalStorageDirectory(), "download");
        // The downloads folder is created first so the code under test only has to write the file.
        downloads.mkdirs();
        CookieManager.getInstance().setCookie(INVOICES, "sesja=abc123");
        download(drawer, INVOICES.replace("https", "http") + "pobierz/7", "attachment; filename=\"faktura_7.pdf\"");

        File invoice = new File(downloads, "faktura_7.pdf");
        // The server answers with the request path, so the file holding that path shows the body
        // was saved unchanged.
        assertEquals("/mobile/mojekonto/faktury/pobierz/7", new String(Files.readAllBytes(invoice.toPath()), "UTF-8"));
        // The cookie set for the https invoice address is expected on the http request to the same
        // host.
        assertEquals("/mobile/mojekonto/faktury/pobierz/7 sesja=abc123", requests.get(0));
        // The started activity is a chooser; the view intent it wraps points at the saved file as
        // a PDF.
        Intent view = shadowOf(drawer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(invoice), view.getData());
        assertEquals("application/pdf", view.getType());

        // Another host with no Content-Disposition: no cookie is sent (the server logs "null"),
        // and the file name comes from the URL's last segment.
        download(drawer, "http://pliki.inna.example/faktura_8.pdf", null);
        assertEquals("/faktura_8.pdf null", requests.get(1));
        assertTrue(new File(downloads, "faktura_8.pdf").exists());
        CookieManager.getInstance().removeAllCookie();
        // An unquoted filename in the header is also accepted, and the download still works after
        // all cookies are removed.
        download(drawer, INVOICES.replace("https", "http") + "pobierz/9", "attachment; filename=faktura_9.pdf");
        assertTrue(new File(downloads, "faktura_9.pdf").exists());
    }

    private static void download(DrawerActivity drawer, String url, String disposition) {
        // Plays the WebView's download listener with user agent "Android", PDF type and length 30;
        // idle then runs the inline AsyncTask's posted results.
        shadowOf(page(drawer)).getDownloadListener().onDownloadStart(url, "Android", disposition, "application/pdf", 30);
        idle();
    }

    @Test
    public void aboutOpensPdfsAndStoresAnalyticsConsent() throws Exception {
        serve();
        installPdfViewer();
        DrawerActivity drawer = login().get();
        choose(drawer, "about");
        assertEquals("o aplikacji", title(drawer));
        View about = aboutView(drawer);
        about.findViewById(R.id.btn_private_policy_link).performClick();
        about.findViewById(R.id.btn_regulations_link).performClick();
        idle();
        // The two buttons fetch their PDFs in click order without cookies, and each offers one
        // viewer chooser.
        assertEquals("/mobile/polityka_prywatnosci.pdf null", requests.get(0));
        assertEquals("/mobile/regulamin_serwisu.pdf null", requests.get(1));
        assertNotNull(shadowOf(drawer).getNextStartedActivity());
        assertNotNull(shadowOf(drawer).getNextStartedActivity());

        CheckBox consent = about.findViewById(R.id.cb_comscore_accept);
        // Consent starts checked; unticking it turns comScore off at once.
        assertTrue(consent.isChecked());
        consent.performClick();
        assertFalse(NjuComScore.getInstance(app()).isComScoreActive());
        about.findViewById(R.id.btn_comscore_info).performClick();
        idle();
        shown(drawer, "Comscore info").findViewById(R.id.btn_comscore_ok).performClick();
        idle();
        // OK dismisses the info dialog and removes its fragment.
        assertNull(dialog(drawer, "Comscore info"));

        choose(drawer, "mojekonto/");
        // Leaving about removes its fragment, so the box seen on return is rebuilt from stored
        // state, and it stays unticked.
        assertNull(drawer.getSupportFragmentManager().findFragmentByTag("AboutFragment"));
        choose(drawer, "about");
        assertFalse(((CheckBox) aboutView(drawer).findViewById(R.id.cb_comscore_accept)).isChecked());
    }

    private static View aboutView(DrawerActivity drawer) {
        return drawer.getSupportFragmentManager().findFragmentByTag("AboutFragment").getView();
    }

    @Test
    public void topUpAsksAndOpensChargePageInBrowser() throws Exception {
        DrawerActivity drawer = login().get();
        String pageTitle = title(drawer);
        choose(drawer, "doladowania");
        Dialog charge = shown(drawer, "Charge web page fragment");
        assertEquals(string(R.string.popup_charge_account_title),
                ((TextView) charge.findViewById(R.id.forget_me_title)).getText().toString());
        // The button with id btn_forget_me_deny is held as yes; its bitmap is half the bt_yes
        // drawable's intrinsic width, using integer division (for example 201 gives 100).
        ImageButton yes = charge.findViewById(R.id.btn_forget_me_deny);
        int fullWidth = app().getResources().getDrawable(R.drawable.bt_yes).getIntrinsicWidth();
        assertEquals(fullWidth / 2, ((BitmapDrawable) yes.getDrawable()).getBitmap().getWidth());
        // The button with id btn_forget_me_accept only closes the dialog and starts nothing.
        charge.findViewById(R.id.btn_forget_me_accept).performClick();
        idle();
        assertFalse(charge.isShowing());
        assertNull(shadowOf(drawer).getNextStartedActivity());

        choose(drawer, "doladowania");
        shown(drawer, "Charge web page fragment").findViewById(R.id.btn_forget_me_deny).performClick();
        Intent browser = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Yes opens the top-up address in a browser, and the screen's title stays on the page
        // shown before.
        assertEquals(string(R.string.doladowania_page_address), browser.getDataString());
        assertEquals(pageTitle, title(drawer));
    }

    @Test
    public void logoutClearsCredentialsAndCookiesAndReturnsToLogin() throws Exception {
        prefs().Save("__a", "login");
        prefs().Save("__b", "password");
        prefs().Save("policy_accept", true);
        DrawerActivity drawer = login().get();
        CookieManager.getInstance().setCookie(INVOICES, "sesja=abc123");
        choose(drawer, "logout");
        // Logout removes the stored login, password and policy flag, clears cookies, starts
        // LoginActivity and finishes.
        assertFalse(prefs().Contains("__a") || prefs().Contains("__b") || prefs().Contains("policy_accept"));
        assertNull(CookieManager.getInstance().getCookie(INVOICES));
        assertEquals(LoginActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void forgetMeAsksFirstWhenRemembered() throws Exception {
        prefs().Save("rememberme", true);
        prefs().Save("__a", "login");
        DrawerActivity drawer = login().get();
        // With remember-me stored, the last row reads "zapomnij mnie" but keeps the url "logout".
        assertEquals("zapomnij mnie", menu(drawer).getItem(menu(drawer).getCount() - 1).getName());
        choose(drawer, "logout");
        // Denying keeps the stored login and the screen.
        shown(drawer, "Forget dialog fragment").findViewById(R.id.btn_forget_me_deny).performClick();
        idle();
        assertTrue(prefs().Contains("__a"));
        assertFalse(drawer.isFinishing());

        choose(drawer, "logout");
        // Accepting removes the login and the remember-me flag, then returns to LoginActivity.
        shown(drawer, "Forget dialog fragment").findViewById(R.id.btn_forget_me_accept).performClick();
        assertFalse(prefs().Contains("__a") || prefs().Contains("rememberme"));
        assertEquals(LoginActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        DrawerActivity drawer = login().get();
        drawer.onBackPressed();
        idle();
        Dialog exit = shown(drawer, "ExitDialog");
        // No only dismisses; yes finishes the activity.
        exit.findViewById(R.id.btn_no).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(drawer.isFinishing());

        drawer.onBackPressed();
        idle();
        dialog(drawer, "ExitDialog").getDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(drawer.isFinishing());
    }
}
