/*
 * Shows one web page in a WebView inside the hosting activity and lets the user move back through
 * it or save files it offers for download. loadUrl can be called before the view exists, because
 * the URL is kept in currentUrl and onCreateView loads it once the WebView is built. Page errors,
 * login redirects and load progress are handled by the shared WebClient singleton, which this
 * fragment binds to its WebView. A download runs in the Downloader task off the UI thread, which
 * writes the file to the external download folder and then offers it to a PDF viewer. The loading
 * bar and refresh button belong to the activity, and both the fragment and WebClient toggle them.
 */
package com.orange.njumobile.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.orange.njumobile.R;
import com.orange.njumobile.controller.WebClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebFragment extends Fragment {

    public static final String ARG_URL = "page_url";

    /**
     * The web view.
     */
    private WebView web;

    /**
     * URL loaded by onCreateView; it may be null, and loadUrl then puts the default login address
     * in its place.
     */
    private String currentUrl;

    private ProgressBar waitBar;
    private ImageButton refreshButton;

    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @SuppressLint({ "NewApi", "InlinedApi", "SetJavaScriptEnabled" })
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_planet, container, false);
        this.web = (WebView) rootView.findViewById(R.id.web);
        this.web.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType only exists from API 11, so the check keeps older platforms from calling
        // it.
        if (Build.VERSION.SDK_INT >= 11) {
            this.web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // Both views are looked up in the activity's layout, not in this fragment's, so the
        // activity must contain them or later visibility calls fail.
        waitBar = (ProgressBar) getActivity().findViewById(R.id.loadingBar);
        refreshButton = (ImageButton) getActivity().findViewById(R.id.refreshButton);

        // setViews must run before getChromeClient, because it creates the ChromeClient that
        // getChromeClient returns; the singleton is rebound to whichever fragment was created
        // last.
        WebClient.getInstance().setViews(this.web, getActivity());
        this.web.setWebViewClient(WebClient.getInstance());
        this.web.setWebChromeClient(WebClient.getInstance().getChromeClient());

        this.web.getSettings().setJavaScriptEnabled(true);
        this.web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Without a quoted file name in the header, the name is made from the URL.
                int start = contentDisposition == null ? -1 : contentDisposition.indexOf("filename=\"");
                // The offset 10 is the length of filename=". For attachment; filename="a.pdf",
                // start is 12, the name begins at 22 and ends at the closing quote, giving a.pdf.
                // An opening quote with no closing one leaves end at -1 and falls back to
                // guessFileName.
                int end = start < 0 ? -1 : contentDisposition.indexOf("\"", start + 10);
                String fileName = end < 0 ? URLUtil.guessFileName(url, contentDisposition, mimetype)
                        : contentDisposition.substring(start + 10, end);

                // Busy state for the length of the download; onPostExecute sets it back whether or
                // not the download succeeded.
                waitBar.setVisibility(ProgressBar.VISIBLE);
                refreshButton.setVisibility(ProgressBar.GONE);

                // Argument order matters: doInBackground reads the URL at index 0 and the file
                // name at index 1.
                new Downloader().execute(url, fileName);
            }
        });
        this.web.getSettings().setUserAgentString("Android");
        this.loadUrl(currentUrl);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * False before onCreateView has built the WebView.
     */
    public boolean hasHistory() {
        return this.web != null && this.web.canGoBack();
    }

    /**
     * Go one page back in navigation history.
     */
    public void goBack() {
        if (this.web != null) {
            this.web.goBack();
        }
    }

    /**
     * Loads new URL.
     * @param someUrl the URL to be loaded
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrl(String someUrl) {
        if (someUrl == null) {
            // The default address is the server address resource with the login redirect path
            // appended.
            someUrl = getString(R.string.server_address) + getString(R.string.login_redirect);
        }
        // Kept even when the WebView is not yet built, so onCreateView loads it later.
        this.currentUrl = someUrl;
        if (this.web != null) {
            waitBar.setVisibility(ProgressBar.VISIBLE);
            refreshButton.setVisibility(ProgressBar.GONE);
            this.web.setBackgroundColor(Color.TRANSPARENT);
            this.web.setBackgroundResource(R.color.new_content_background);
            this.web.clearHistory();
            this.web.loadUrl(someUrl);
        }
    }

    /**
     * Downloader class which saves a remote file to the external storage download folder
     * and offers to open it as PDF.
     */
    private class Downloader extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // getName keeps only the last path segment, so a name such as docs/a.pdf is saved as
            // a.pdf directly in the download folder.
            String fileName = new File(params[1]).getName();
            String destination = Environment.getExternalStorageDirectory().getPath() + "/download/" + fileName;
            // Null signals failure to onPostExecute, which then opens nothing.
            return downloadfileto(params[0], destination) ? destination : null;
        }

        @Override
        protected void onPostExecute(String path) {
            waitBar.setVisibility(ProgressBar.INVISIBLE);
            refreshButton.setVisibility(ProgressBar.VISIBLE);
            if (path == null) {
                return;
            }

            File pdfFile = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
            // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the task's back stack once the user
            // leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            Intent chooser = Intent.createChooser(intent, "Open File");
            // If no installed app handles PDF, the exception is caught and the saved file is
            // simply not opened.
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                // no application can open the file
            }
        }

        /**
         * Copies the remote file one byte at a time through an 8000-byte buffer. It returns true
         * only once the whole stream has been written and flushed, and false after any I/O error.
         */
        public boolean downloadfileto(String remotefile, String localfile) {
            boolean downloaded = false;
            BufferedInputStream in = null;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(localfile);
                URL url = new URL(remotefile);
                // The cookies stored for the file's own address, as the browser would send them.
                String cookies = CookieManager.getInstance().getCookie(remotefile);
                URLConnection urlc = url.openConnection();
                // getCookie gives null when no cookies are stored for the address, and the request
                // then goes without a Cookie header.
                if (cookies != null) {
                    urlc.setRequestProperty("Cookie", cookies);
                }
                InputStream stream = urlc.getInputStream();

                in = new BufferedInputStream(stream, 8000);
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                out.flush();
                downloaded = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try block, so a failure closing one does not
                // skip the other.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return downloaded;
        }

    }

}
