/*
 * Downloads one of two PDF documents on a background thread, then offers it to a PDF viewer.
 * doInBackground maps the given URL to a fixed file name, creates and downloads the file only when
 * isFileDownloaded reports it absent, and returns the name or null. onPostExecute turns the name
 * back into a File in the downloader's hosting directory and opens it through a FileProvider URI.
 * onPreExecute must run first, because it builds the FileDownloader that both later steps use.
 */
package com.orange.njumobile.downloaders;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.orange.njumobile.R;
import com.orange.njumobile.utils.FileDownloader;

import java.io.File;

public class PolicyDownloader extends AsyncTask<String, Void, String> {

    private Context mContext;
    private FileDownloader mFileDownloader;

    public PolicyDownloader(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mContext != null) {
            mFileDownloader = new FileDownloader(mContext);
        }
    }

    @Override
    protected String doInBackground(String... strings) {

        String policyName = null;

        String url = strings[0];

        // The URL must equal one of the two string resources exactly; any other URL downloads
        // nothing and returns null, as a failed download does.
        if (url.equals(mContext.getResources().getString(R.string.policy_url))) {
            policyName = FileDownloader.POLICY_PDF_FILE;
            // A file that is already downloaded is reused as it is, so its name is returned
            // without touching the network.
            if (!mFileDownloader.isFileDownloaded(policyName)) {
                mFileDownloader.createNjuPdfFile(policyName);
                // On failure the name is cleared, so onPostExecute shows the download error toast
                // instead of trying to open the file.
                if (!mFileDownloader.downloadFile(url, policyName)) {
                    policyName = null;
                }
            }
        } else if (url.equals(mContext.getResources().getString(R.string.service_regulation))) {
            policyName = FileDownloader.SERVICE_REGULATION_FILE;

            if (!mFileDownloader.isFileDownloaded(policyName)) {
                mFileDownloader.createNjuPdfFile(policyName);
                if (!mFileDownloader.downloadFile(url, policyName)) {
                    policyName = null;
                }
            }
        }

        return policyName;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        File pdfFile;
        String title;
        if (s == null) {
            Toast.makeText(mContext, "Nie udało się pobrać pliku", Toast.LENGTH_SHORT).show();
            return;
        }

        // Any non-null name other than the policy file is treated as the service regulation, since
        // doInBackground can return only these two names.
        if (s.equals(FileDownloader.POLICY_PDF_FILE)) {
            pdfFile = new File(mFileDownloader.getHostingDir(), FileDownloader.POLICY_PDF_FILE);
            title = "Polityka prywatności";
        } else {
            pdfFile = new File(mFileDownloader.getHostingDir(), FileDownloader.SERVICE_REGULATION_FILE);
            title = "Regulamin serwisu";
        }
        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // hosting directory; otherwise it throws.
        Uri pdfUri = FileProvider.getUriForFile(mContext, "com.orange.njumobile", pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the viewer the user picks open the content URI, which it could not
        // read otherwise.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        Intent chooser = Intent.createChooser(pdfIntent, title);
        try {
            // With no PDF viewer installed the check returns null and the catch tells the user;
            // it also covers a start that fails.
            if (pdfIntent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(chooser);
            } else {
                throw new ActivityNotFoundException();
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "Brak aplikacji do otworzenia pliku w formacie PDF", Toast.LENGTH_SHORT).show();
        }
    }
}
