/*
 * A static init entry point that takes a Context and does nothing.
 */
package com.zenbevio.ek;

import android.content.Context;

public class ExitHelper {
    public static void init(Context context) {
    }
}
