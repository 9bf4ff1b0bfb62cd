/*
 * Splash screen fragment showing the splash layout with its beta label in the Crocante typeface.
 * LoginActivity adds it into a container, where the view from onCreateView is used; onCreateDialog
 * wraps a second copy of the layout, without the typeface, in an AlertDialog for when it is shown
 * as a dialog.
 */
package com.orange.njumobile.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orange.njumobile.R;
import com.orange.njumobile.controller.TypefaceHolder;

public class Splash extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.splash_fragment, container, false);
        TextView betaText = (TextView) v.findViewById(R.id.betaText);
        TypefaceHolder.setCrocanteTypeface(getActivity(), betaText);
        return v;
    }
    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.splash_fragment, null));
        return builder.create();
    }

}
