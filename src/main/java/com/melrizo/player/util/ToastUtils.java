/*
 * Shows a message as a long-duration toast pinned to the top edge and centred horizontally, with
 * no offset.
 */
package com.melrizo.player.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public abstract class ToastUtils {
    public static void showCenteredToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
}
