/*
 * Carries a rationale dialog's button labels, message, theme, request code and permissions.
 * toBundle and the Bundle constructor write and read these under the same six keys, so a fragment
 * can keep them as its arguments and rebuild them after re-creation. The two create methods build
 * a non-cancelable framework or AndroidX dialog from these values, with both buttons reporting to
 * one listener.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Class for creating and serializing arguments
 */
class DialogArguments {
    String positiveButton;
    String negativeButton;
    /**
     * Stored under the key rationaleMsg, not message, so toBundle and the Bundle constructor must
     * keep using that same key.
     */
    String message;
    /**
     * A value of zero or below means no explicit theme, and the create methods then use the
     * builder without a theme argument.
     */
    int theme;
    int requestCode;
    String[] permissions;

    DialogArguments(String positiveButton, String negativeButton, String message, int theme,
                           int requestCode, String[] permissions) {
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.message = message;
        this.theme = theme;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    /**
     * Absent keys read back as null for strings and arrays and as 0 for ints, so a missing theme
     * falls to the default builder. A null bundle throws NullPointerException.
     */
    DialogArguments(Bundle bundle) {
        positiveButton = bundle.getString("positiveButton");
        negativeButton = bundle.getString("negativeButton");
        message = bundle.getString("rationaleMsg");
        theme = bundle.getInt("theme");
        requestCode = bundle.getInt("requestCode");
        permissions = bundle.getStringArray("permissions");
    }

    /**
     * setCancelable(false) stops the back key and outside taps from closing the dialog, so it can
     * only end through a button.
     */
    AlertDialog createAlertDialog(Context context, DialogInterface.OnClickListener listener) {

        if (theme > 0) {
            return new AlertDialog.Builder(context,theme)
                    .setCancelable(false)
                    .setPositiveButton(positiveButton, listener)
                    .setNegativeButton(negativeButton, listener)
                    .setMessage(message).create();
        } else {
            return new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setPositiveButton(positiveButton, listener)
                    .setNegativeButton(negativeButton, listener)
                    .setMessage(message).create();
        }

    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("positiveButton", positiveButton);
        bundle.putString("negativeButton", negativeButton);
        bundle.putString("rationaleMsg", message);
        bundle.putInt("theme", theme);
        bundle.putInt("requestCode", requestCode);
        bundle.putStringArray("permissions", permissions);

        return bundle;
    }

    /**
     * AndroidX AppCompat twin of createAlertDialog, used by SupportRationaleDialog, with the same
     * theme rule and buttons.
     */
    androidx.appcompat.app.AlertDialog createCompatDialog(Context context, DialogInterface.OnClickListener listener) {

        if (theme > 0) {
            return new androidx.appcompat.app.AlertDialog.Builder(context, theme)
                    .setCancelable(false)
                    .setPositiveButton(positiveButton, listener)
                    .setNegativeButton(negativeButton, listener)
                    .setMessage(message)
                    .create();
        }else{
            return new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setPositiveButton(positiveButton, listener)
                    .setNegativeButton(negativeButton, listener)
                    .setMessage(message).create();
        }
    }
}
