/*
 * AndroidX counterpart of RationaleDialog with the same arguments, listener lookup and click
 * handling. It builds an AppCompat dialog and guards showing only with the manager's isStateSaved.
 * onDetach drops both listeners.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.dialog.AppDialogFragment;

public class SupportRationaleDialog extends AppDialogFragment {
    private RationaleHost.PermissionResultListener permissionListener;
    private RationaleHost.RationaleClickListener actionListener;

    /**
     * The message comes first here, followed by the two button labels; they are reordered to
     * labels first for the DialogArguments constructor.
     */
    public static SupportRationaleDialog newInstance(String message, String positiveButton, String negativeButton,
                                                     int style_id, int request_code, String[] permissions) {
        SupportRationaleDialog retval = new SupportRationaleDialog();
        DialogArguments arguments = new DialogArguments(positiveButton, negativeButton, message, style_id,
                request_code, permissions);
        retval.setArguments(arguments.toBundle());

        return retval;
    }

    @Override
    public Dialog onCreateDialog(Bundle types) {
        setCancelable(false);

        // requireArguments and requireContext throw IllegalStateException when arguments are
        // missing or the fragment is not attached, rather than passing null on.
        DialogArguments arguments = new DialogArguments(requireArguments());
        // The listeners are read at this moment, and the handler keeps these references even after
        // onDetach clears the fields.
        DialogInterface.OnClickListener clickHandler = new RationaleClickHandler(this, arguments,
                permissionListener, actionListener);

        return arguments.createCompatDialog(requireContext(), clickHandler);
    }



    public void showDialog(FragmentManager manager, String tag) {
        // We shouldn't show the dialog if the state has been saved
        if (manager.isStateSaved()) {
            return;
        }

        show(manager, tag);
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

        // As in RationaleDialog, the context checks come last and override a listener taken from
        // the parent fragment.
        if (context instanceof RationaleHost.PermissionResultListener) {
            permissionListener = (RationaleHost.PermissionResultListener) context;
        }

        if (context instanceof RationaleHost.RationaleClickListener) {
            actionListener = (RationaleHost.RationaleClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        permissionListener = null;
        actionListener = null;
    }
}
