package com.prideno.sabaatiton;

import android.content.Context;

/**
 * The app's label, shared when there is no track to name.
 */
public final class AppLabels {
    private AppLabels() {
    }

    public static int getDefaultLabel(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
