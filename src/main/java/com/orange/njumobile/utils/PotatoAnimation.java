/*
 * Builds a horizontal slide animation for an image inside a RelativeLayout; getInstance hands out
 * one shared object, and the constructor keeps no state.
 */
package com.orange.njumobile.utils;

import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PotatoAnimation {

    private static PotatoAnimation instance = null;

    public PotatoAnimation(Context context) {


    }

    public static PotatoAnimation getInstance(Context context) {
        if(instance == null)
        {
            instance = new PotatoAnimation(context);
        }
        return instance;
    }

    /**
     * Returns an unstarted, 5 second, constant-speed TranslateAnimation whose X delta runs from
     * right+width to right-width, with no vertical movement. Example: right 1080 and width 200
     * give 1280 to 880. Before layout the sizes read 0, so start and end coincide and nothing
     * moves.
     */
    public TranslateAnimation showPotatoImage(ImageView image, RelativeLayout relativeLayout){

        int imgWidth = image.getWidth();
        int leftEdge = relativeLayout.getRight()+imgWidth;
        int rightEdge = relativeLayout.getRight()-imgWidth;

        final TranslateAnimation transAnim = new TranslateAnimation(leftEdge, rightEdge, 0, 0);

        transAnim.setDuration(5000);
        transAnim.setInterpolator(new LinearInterpolator());
        return transAnim;

    }
}
