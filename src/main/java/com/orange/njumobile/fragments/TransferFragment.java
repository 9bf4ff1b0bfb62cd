/*
 * Shows a modal dialog, built from a custom layout with no window title, asking the user to accept
 * a data transfer. Pressing OK stores a true flag under LoginActivity.DATA_TRANSFER_DIALOG in
 * SharedPrefs, notifies the listener given to setOnDataTransferListener, then closes the dialog.
 * Releasing Back finishes the hosting LoginActivity and closes the dialog. onAttach requires that
 * host to be a LoginActivity.
 */
package com.orange.njumobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orange.njumobile.R;
import com.orange.njumobile.activities.LoginActivity;
import com.orange.njumobile.controller.TypefaceHolder;
import com.orange.njumobile.exception.NjuException;
import com.orange.njumobile.utils.Log;
import com.orange.njumobile.utils.SharedPrefs;

public class TransferFragment extends DialogFragment {

    public static interface DataTransferAcceptListener {
        public void onOkClickSelected();
    }

    /**
     * May stay null; OK then only saves the choice and closes.
     */
    private DataTransferAcceptListener mDataTransferAcceptListener;
    /**
     * Set in onAttach; its finish() closes the login screen when Back is released.
     */
    private LoginActivity mHostingActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.data_transfer_fragment, null);
        builder.setView(rootView);
        // Set Custom Title
        TextView title = (TextView) rootView.findViewById(R.id.data_transfer_title);
        ImageButton okButton = (ImageButton) rootView.findViewById(R.id.btn_ok);
        // Set Custom Typeface
        TypefaceHolder.setCrocanteTypeface(getActivity(), title);

        Dialog dialog = builder.create();
        // Drops the default window title, since the layout supplies its own title view with a
        // custom typeface.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because this listener returns true for every key, the dialog's default handling of Back
        // never runs.
        dialog.setOnKeyListener(new TransferDialogCancelListener());

        // The listener keeps the dialog so it can close it after saving and calling back.
        okButton.setOnClickListener(new DialogAcceptClickListener(dialog));

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host other than LoginActivity fails this cast, and the error is rethrown with
            // the activity's name in the message.
            mHostingActivity = (LoginActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the listener only when closing goes through this method, so a later showing needs
        // a new registration.
        if (mDataTransferAcceptListener != null)
            mDataTransferAcceptListener = null;
    }

    private class DialogAcceptClickListener implements View.OnClickListener {
        private Dialog dialog;

        public DialogAcceptClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Saves first, then calls back, then closes, so the callback runs after the accepted flag
         * is stored.
         */
        @Override
        public void onClick(View v) {
            // Persist the accept choice
            if (dialog != null)
                saveAcceptChoice();

            // Callback
            if (mDataTransferAcceptListener != null)
                mDataTransferAcceptListener.onOkClickSelected();

            dialog.dismiss();
        }
    }

    private class TransferDialogCancelListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Acting only on key release means one Back press finishes the activity once, not on
            // both down and up.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                if (mHostingActivity != null)
                    mHostingActivity.finish();
                dialog.dismiss();
            }
            // Consume every key event
            return true;
        }
    }

    private void saveAcceptChoice() {
        // A SharedPrefs failure is only logged, so OK still calls back and closes the dialog.
        try {
            SharedPrefs sp = new SharedPrefs(getActivity());
            sp.Save(LoginActivity.DATA_TRANSFER_DIALOG, true);

        } catch (NjuException e) {
            Log.e(this, "Error creating sharedPrefs");
        }
    }

    /**
     * Replaces any earlier listener.
     */
    public void setOnDataTransferListener(DataTransferAcceptListener listener) {
        mDataTransferAcceptListener = listener;
    }
}
