/*
 * Framework DialogFragment that shows the permission rationale. newInstance packs the values into
 * the fragment arguments, and onAttach picks listeners from the parent fragment and the context.
 * onCreateDialog rebuilds the values from the arguments and hands them, with those listeners, to a
 * RationaleClickHandler. showDialog skips showing once state has been saved.
 */
package app.dialog2;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

public class RationaleDialog extends DialogFragment {
    private RationaleHost.PermissionResultListener permissionListener;
    private RationaleHost.RationaleClickListener actionListener;
    // Avoid committing a transaction if the activity or fragment's state has already been saved
    private boolean stateSaved = false;

    /**
     * Takes the button labels before the message, while SupportRationaleDialog.newInstance takes
     * the message first.
     */
    public static RationaleDialog newInstance(String positiveButton, String negativeButton, String message,
                                              int style_id, int requestCode, String[] permissions) {
        RationaleDialog fragment = new RationaleDialog();
        DialogArguments arguments = new DialogArguments(positiveButton, negativeButton, message, style_id,
                requestCode, permissions);

        fragment.setArguments(arguments.toBundle());

        return fragment;
    }

    public void showDialog(FragmentManager manager, String tag) {

        // FragmentManager.isStateSaved exists only from API 26, so older devices rely on the
        // stateSaved flag alone.
        if (Build.VERSION.SDK_INT >= 26) {
            if (manager.isStateSaved()) {
                return;
            }
        }

        // stateSaved is set only by this instance's own onSaveInstanceState.
        if (stateSaved) {
            return;
        }

        super.show(manager, tag);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getParentFragment() != null) {
            if (getParentFragment() instanceof RationaleHost.PermissionResultListener) {
                permissionListener = (RationaleHost.PermissionResultListener) getParentFragment();
            }

            if (getParentFragment() instanceof RationaleHost.RationaleClickListener) {
                actionListener = (RationaleHost.RationaleClickListener) getParentFragment();
            }
        }

        // The context checks run after the parent checks, so when both implement a listener the
        // context wins. For example, an implementing activity replaces an implementing parent
        // fragment.
        if (context instanceof RationaleHost.PermissionResultListener) {
            permissionListener = (RationaleHost.PermissionResultListener) context;
        }

        if (context instanceof RationaleHost.RationaleClickListener) {
            actionListener = (RationaleHost.RationaleClickListener) context;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle types) {
        setCancelable(false);
        DialogArguments arguments = new DialogArguments(getArguments());

        DialogInterface.OnClickListener clickHandler = new RationaleClickHandler(this, arguments,
                permissionListener, actionListener);

        return arguments.createAlertDialog(getActivity(), clickHandler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only permissionListener is cleared here; actionListener keeps its reference.
        permissionListener = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }


}
