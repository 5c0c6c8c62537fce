/*
 * Handles a button press in either rationale dialog. On positive, it tells the click listener the
 * rationale was accepted and then asks the host to request the permissions. Any other button
 * reports denial to both listeners. The host and listeners are fixed when the handler is built, so
 * later changes to the dialog's fields do not reach it.
 */
package app.dialog2;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import app.permissions.PermissionRequester;

class RationaleClickHandler implements DialogInterface.OnClickListener {
    private Object host;
    private RationaleHost.PermissionResultListener permissionListener;
    private RationaleHost.RationaleClickListener actionListener;
    private DialogArguments arguments;

    RationaleClickHandler(SupportRationaleDialog dialog, DialogArguments arguments,
                                 RationaleHost.PermissionResultListener permissionListener,
                                 RationaleHost.RationaleClickListener actionListener) {
        // Prefers the parent fragment, so a dialog shown from a nested fragment requests through
        // that fragment; without a parent it falls back to the activity.
        this.host = dialog.getParentFragment() != null ? dialog.getParentFragment() : dialog.getActivity();
        this.arguments = arguments;
        this.permissionListener = permissionListener;
        this.actionListener = actionListener;
    }

    RationaleClickHandler(RationaleDialog dialog, DialogArguments arguments,
                                 RationaleHost.PermissionResultListener permissionListener,
                                 RationaleHost.RationaleClickListener actionListener) {
        // The framework dialog only offers its activity as host. If getActivity() returns null
        // here, a positive click throws the RuntimeException below.
        this.host = dialog.getActivity();
        this.arguments = arguments;
        this.permissionListener = permissionListener;
        this.actionListener = actionListener;
    }

    private void notifyPermissionDenied() {
        if (permissionListener != null) {
            permissionListener.onPermissionsDenied(arguments.requestCode, Arrays.asList(arguments.permissions));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int requestCode = arguments.requestCode;
        // Every value other than BUTTON_POSITIVE, such as BUTTON_NEGATIVE, is treated as
        // declining.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // User accepted the rationale
            String[] permissions = arguments.permissions;

            // Notify actionListener that user accepted rationale
            if (actionListener != null) {
                actionListener.onRationaleAccepted(requestCode);
            }

            // Launch request
            PermissionRequester requester;
            // Fragment here is the AndroidX type. The framework RationaleDialog always supplies an
            // Activity, so that dialog reaches forActivity.
            if (host instanceof Fragment) {
                requester = PermissionRequester.forFragment((Fragment) host);
            } else if (host instanceof Activity) {
                requester = PermissionRequester.forActivity((Activity) host);
            } else {
                throw new RuntimeException("Host must be an Activity or Fragment!");
            }

            requester.requestPermissions(requestCode, permissions);

        } else {

            // Notify actionListener that user declined rationale
            if (actionListener != null) {
                actionListener.onRationaleDenied(requestCode);
            }

            // Treat it like the user denied permission
            notifyPermissionDenied();
        }
    }
}
