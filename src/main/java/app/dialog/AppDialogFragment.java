package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment whose dialog is a {@link DelegatingDialog}.
 */
public class AppDialogFragment extends DialogFragment
{
 @Override
 public Dialog onCreateDialog(Bundle savedInstanceState)
 {
  // Always builds a DelegatingDialog, so setupDialog takes its delegate branch for dialogs made
  // here.
  return new DelegatingDialog(protected_(), A1());
 }

 /**
  * Applies the dialog style through the delegate when the dialog is a {@link DelegatingDialog}.
  */
 @Override
 public void setupDialog(Dialog dialog, int style) {
     if (dialog instanceof DelegatingDialog) {
         DelegatingDialog d = (DelegatingDialog) dialog;

         // Cases fall through: STYLE_NO_INPUT adds the window flags and then also requests no
         // title, as NO_FRAME and NO_TITLE do.
         switch (style) {
         case STYLE_NO_INPUT:
             dialog.getWindow()
             .addFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE);

         case STYLE_NO_FRAME:
         case STYLE_NO_TITLE:
             d.requestDelegateFeature(Window.FEATURE_NO_TITLE);

         case STYLE_NORMAL:
         default:
         }
     } else {
         // Any other dialog type gets the default DialogFragment setup.
         super.setupDialog(dialog, style);
     }
 }
}
