/*
 * Back-press confirmation for DrawerActivity: a dialog without a title, built from a custom
 * layout, whose yes button finishes the host activity and whose no button cancels the dialog.
 * onAttach stores the host as a DrawerActivity, so attaching the dialog to any other activity
 * throws ClassCastException.
 */
package com.orange.njumobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.orange.njumobile.R;

public class ExitDialog extends DialogFragment {

    /**
     * Set in onAttach, which runs before onCreateDialog, so the yes handler can use it.
     */
    private DrawerActivity hostActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root is null because the dialog supplies the container; the inflated view becomes
        // the builder's whole content.
        View exitView = inflater.inflate(R.layout.exit_dialog, null);

        builder.setView(exitView);

        ImageButton yesBtn = (ImageButton) exitView.findViewById(R.id.btn_yes);
        ImageButton noBtn = (ImageButton) exitView.findViewById(R.id.btn_no);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hostActivity.finish();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        Dialog dialog = builder.create();
        // Requested before the dialog is shown, so no title bar appears above the custom layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            hostActivity = (DrawerActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

}
