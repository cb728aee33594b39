/*
 * Shows a short or long Android toast from either a string resource or a literal message; the
 * boolean picks LENGTH_LONG when true and LENGTH_SHORT when false.
 */
package com.tz.co.hosannahighertech.messagekit.sample.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

public class AppUtils {

    public static void showToast(Context context, @StringRes int resId, boolean isLengthLong) {
        // Resolves the resource to its text first, so both overloads end in the same String-based
        // call.
        showToast(context, context.getString(resId),  isLengthLong);
    }

    public static void showToast(Context context, String message, boolean isLengthLong) {
        Toast.makeText(context, message, isLengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
