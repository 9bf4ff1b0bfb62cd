package com.orange.njumobile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.orange.njumobile.activities.DrawerActivity;
import com.orange.njumobile.activities.LoginActivity;
import com.orange.njumobile.application.NjuApplication;
import com.orange.njumobile.utils.SharedPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shared steps: the app as the launcher starts it, the WebView's part, a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ScriptWebView.class)
public abstract class AppTestBase {

    /** ShadowWebView keeps only the last script; this one keeps them all. */
    @Implements(WebView.class)
    public static class ScriptWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected HttpServer server;
    protected final List<String> requests = new ArrayList<>();

    /**
     * AsyncTasks run inline. View animations run as on a device, on draw, which the host never
     * does; Robolectric's own runner would play the policy's endless animation in every idle().
     */
    @Before
    public void setUpHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowView.setUseRealViewAnimations(true);
    }

    /** The app's singletons outlive a test; the next test's Application must make them anew. */
    @After
    public void resetStatics() throws Exception {
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        String[][] statics = {{"utils.AdvancedCrypto", "mInstance"}, {"utils.NjuComScore", "instance"},
                {"controller.WebClient", "instance"}, {"controller.TypefaceHolder", "singleton"},
                {"utils.IdGenerator", "mUniqueId"}};
        for (String[] s : statics) {
            field(Class.forName("com.orange.njumobile." + s[0]), s[1]).set(null, null);
        }
        ((Map<?, ?>) field(Class.forName("android.support.v4.content.FileProvider"), "sCache").get(null)).clear();
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static NjuApplication app() {
        return (NjuApplication) RuntimeEnvironment.getApplication();
    }

    protected static SharedPrefs prefs() throws Exception {
        return new SharedPrefs(app());
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static void idleFor(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String string(int id) {
        return app().getString(id);
    }

    /** Starts the manifest's launcher activity as a device does. */
    protected static ActivityController<LoginActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent);
        controller.setup();
        idle();
        return controller;
    }

    /** The regulations and data transfer were accepted on an earlier run. */
    protected static void documentsAccepted() throws Exception {
        prefs().Save(LoginActivity.SERVICE_REGULATION_DIALOG, true);
        prefs().Save(LoginActivity.DATA_TRANSFER_DIALOG, true);
    }

    /** Plays the WebView: the page at its last loaded URL finished loading. */
    protected static void finishPage(WebView web) {
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        idle();
    }

    /** A returning user's start: the documents were accepted and the login page has loaded. */
    protected static ActivityController<LoginActivity> loginPageLoaded() throws Exception {
        documentsAccepted();
        ActivityController<LoginActivity> controller = launch();
        finishPage(controller.get().findViewById(R.id.web_login));
        return controller;
    }

    /** Logs in as LoginActivity does and starts the main screen from the intent it sends. */
    protected static ActivityController<DrawerActivity> login() throws Exception {
        LoginActivity login = loginPageLoaded().get();
        WebView web = login.findViewById(R.id.web_login);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                string(R.string.server_address) + string(R.string.login_redirect));
        Intent started = shadowOf(login).getNextStartedActivity();
        ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class, started).setup();
        idleFor(1000);
        return drawer;
    }

    protected static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A PDF viewer as the device would have one. */
    protected static void installPdfViewer() throws Exception {
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * A loopback server that answers every path with the path's own bytes and notes each request
     * with its cookie; plain-http hosts reach it through the JVM's proxy settings.
     */
    protected int serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            }
            byte[] body = path.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    protected static ScriptWebView scripts(WebView web) {
        return Shadow.extract(web);
    }
}
