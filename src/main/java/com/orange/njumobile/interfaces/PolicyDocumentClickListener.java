/*
 * Click handler that downloads a policy document: each click creates a new PolicyDownloader with
 * the stored context and passes the URL given at construction to execute.
 */
package com.orange.njumobile.interfaces;

import android.content.Context;
import android.view.View;

import com.orange.njumobile.downloaders.PolicyDownloader;

public class PolicyDocumentClickListener implements View.OnClickListener {

    private Context mContext;
    private String mURL;

    public PolicyDocumentClickListener(Context context, String url) {
        mContext = context;
        mURL = url;
    }

    @Override
    public void onClick(View v) {
        PolicyDownloader pd = new PolicyDownloader(mContext);
        pd.execute(mURL);
    }

}
