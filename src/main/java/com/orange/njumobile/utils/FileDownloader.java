/*
 * Keeps documents in one folder under the app's internal files directory, which the constructor
 * creates before anything else. Callers can create an empty file there, check whether a file
 * exists there, or download a URL into a named file there over HttpURLConnection. Every file
 * method resolves its name against mHostingDir, so the folder must be set up first. The fixed file
 * names come from getPolicyPath and getRegulationServicePath.
 */
package com.orange.njumobile.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    /**
     * Buffer size in bytes for each read in downloadFile.
     */
    public static final int DOWNLOAD_UNIT = 1024;
    public static final String POLICY_PDF_FILE = "nju_private_policy.pdf";
    public static final String SERVICE_REGULATION_FILE = "service_regulation.pdf";
    private Context mContext;
    private File mHostingDir;
    private static final String POLICY_DIR = "njumobile_private_policy";

    public FileDownloader(Context context) {
        mContext = context;
        // This must run before any other method, since they all build their File objects from
        // mHostingDir.
        createHostingDirectory();
        getFilesList();
    }

    private void createHostingDirectory() {
        File path = mContext.getFilesDir();
        mHostingDir = new File(path, POLICY_DIR);
        // mkdir returns false when the folder already exists, and its result is ignored, so
        // building this object again on a later launch keeps the files already stored.
        mHostingDir.mkdir();
    }

    /**
     * createNewFile leaves an existing file untouched, and a failure is only logged, so callers
     * get no sign of whether the file was made.
     */
    public void createNjuPdfFile(String path) {
        if (mHostingDir != null) {
            File pdf = new File(mHostingDir,path);
            try {
                pdf.createNewFile();
            } catch (IOException e) {
                Log.e(this,"Cannot create PDF file");
            }
        }
    }

    /**
     * Only existence is checked, not size or content, so an empty file from createNjuPdfFile also
     * counts as downloaded.
     */
    public boolean isFileDownloaded(String path) {
        File pdf = new File(mHostingDir,path);
        if (pdf.exists()) {
            return true;
        }
        return false;
    }

    private void getFilesList() {
        mContext.fileList();
        Log.d(this,"Files");
    }

    public File getHostingDir() {
        return mHostingDir;
    }

    /**
     * Writes the file in 1024-byte chunks. On any failure the file is removed, so that
     * isFileDownloaded does not report it as present, and false is returned.
     */
    public boolean downloadFile(String newFileUrl, String newFileName) {
        boolean downloaded = false;
        URL url;
        HttpURLConnection connection;
        InputStream is = null;
        FileOutputStream os = null;

        try {
            url = new URL(newFileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            is = connection.getInputStream();
            File file = new File(mHostingDir, newFileName);
            os = new FileOutputStream(file);

            byte[] buffer = new byte[DOWNLOAD_UNIT];
            int count;
            // read fills at most DOWNLOAD_UNIT bytes and only count bytes are written. For
            // example, a 2500-byte body is copied as 1024, 1024 and 452 bytes.
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            // This is reached only after the whole stream has been copied without an exception.
            downloaded = true;
        } catch (FileNotFoundException ex) {
            Log.e(this, "", ex);
        } catch (MalformedURLException ex) {
            Log.e(this, "", ex);
        } catch (IOException ex) {
            Log.e(this, "", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.e(this, "InputStream cannot be closed");
                }
            }
            // The output stream is closed here, before the cleanup delete below, so the partial
            // file is no longer held open when it is removed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    Log.e(this, "FileOutputStream cannot be closed");
                }
            }
        }
        if (!downloaded) {
            new File(mHostingDir, newFileName).delete();
        }
        return downloaded;
    }

    /**
     * This returns a bare file name, not a full path; resolve it against getHostingDir.
     */
    public String getPolicyPath() {
        return POLICY_PDF_FILE;
    }

    public String getRegulationServicePath() {
        return SERVICE_REGULATION_FILE;
    }
}
