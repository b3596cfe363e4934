package com.internal.support.google.view;

import android.app.Activity;

/**
 * Stand-in for an outside SDK that can't be had here: the two calls the activity makes at its
 * start, doing nothing, so the start runs.
 */
public final class AbroadImageView {
    public static void sbco(Activity activity) {
    }

    public static void jkduv(Activity activity) {
    }
}
