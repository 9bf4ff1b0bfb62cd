/*
 * Builds menu rows from MenuLink names and records, per name, the text size that each row's
 * auto-resizing label reports after a measure. Callers can read the recorded sizes or their
 * minimum.
 */
package com.orange.njumobile.flymenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.orange.njumobile.R;
import com.orange.njumobile.controller.TypefaceHolder;
import com.orange.njumobile.model.MenuLink;
import com.orange.njumobile.utils.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MenuArrayAdapter extends ArrayAdapter<MenuLink> {

    private Context context;
    private static int textViewResourceId = R.layout.drawer_list_item;
    private ArrayList<MenuLink> links;
    private HashMap<String, Float> textSizeMap;
    private AutoResizeTextView linkTextView;

    public MenuArrayAdapter(Context context, ArrayList<MenuLink> links) {
        super(context, textViewResourceId, links);
        this.context = context;
        this.links = links;
        textSizeMap = new HashMap<>();
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context is cast to Activity to get its inflater, so the adapter must be built with
        // an Activity; each call inflates a new row.
        View view = ((Activity) context).getLayoutInflater().inflate(textViewResourceId, parent, false);
        if (position == 0) {
            // Only the first row gets 10 dp of bottom padding, converted to pixels using the
            // screen density.
            view.setPadding(0, 0, 0, (int) (10 * context.getResources().getDisplayMetrics().density));
        }

        linkTextView = (AutoResizeTextView) view.findViewById(R.id.linkName);
        TypefaceHolder.setCrocanteTypeface(context, linkTextView);

        String linkName = links.get(position).getName();
        linkTextView.setText(linkName);

        // Each name is measured once; measure(0, 0) passes UNSPECIFIED specs, so the label is
        // sized with no limit from the parent.
        if (!textSizeMap.containsKey(linkName)) {
            linkTextView.measure(0, 0);
            textSizeMap.put(linkName, linkTextView.getMaxTextSize());
        }

        return view;
    }

    public HashMap<String, Float> getTextSizeMap() {
        return this.textSizeMap;
    }

    public float getLowestValueInMap() {
        // Starting at positive infinity means an empty map returns infinity; otherwise the
        // smallest recorded size is returned.
        Float lowestValue = Float.POSITIVE_INFINITY;
        for (Map.Entry<String, Float> entry : this.textSizeMap.entrySet()) {
            if (lowestValue.compareTo(entry.getValue()) > 0) {
                lowestValue = entry.getValue();
            }
        }
        return lowestValue;
    }
}
