/*
 * Runs a single smoke test that prints what it finds instead of asserting on it. It builds the
 * launcher activity from the package manager's launch intent and runs the main looper. It then
 * finds the first WebView depth-first and calls its client's onPageFinished with the last URL the
 * WebView loaded. After running the looper again, it prints the visible view tree with
 * indentation, then the latest dialog's tree if that dialog is showing.
 */
package com.orange.njumobile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as a device would: the manifest's launcher activity with the
 * manifest's Application. The host plays the WebView's part by reporting the first page as
 * finished, then prints what the screen shows. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and the next line would
        // then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks the activity posted to the main looper during setup.
        shadowOf(getMainLooper()).idle();
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());

        // findWebView returns null when the tree has no WebView, and the shadow lookup would then
        // fail.
        WebView web = findWebView(activity.getWindow().getDecorView());
        ShadowWebView page = shadowOf(web);
        System.out.println("WebView loads: " + page.getLastLoadedUrl());
        // Robolectric's WebView loads nothing and never calls its client, so the test delivers the
        // finished-page callback itself. This needs the activity to have set a WebViewClient.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        shadowOf(getMainLooper()).idle();

        System.out.println("Screen after the page finished:");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Searches depth-first in pre-order and returns the first WebView it meets, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        // Skips invisible and gone views along with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only positive ids are looked up, and an id that is not a resource, such as a generated
        // one, would make getResourceEntryName throw.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // TextView subclasses such as Button and EditText also print their text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
