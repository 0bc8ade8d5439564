/*
 * Keeps the Context handed to init in one static field, shared process-wide.
 */
package com.example.athree_BGBle;

import android.content.Context;

public class UtilsContextOfGaode {
    private static Context context;

    public static void init(Context context) {
        UtilsContextOfGaode.context = context;
    }
}
