/*
 * Shows an AlertDialog with a message and up to two buttons built from callback objects. The
 * ConfirmDialog action is bound to the negative button under its getNegativeTitle label, and the
 * CancelDialog action to the positive button. With no ConfirmDialog, a plain confirm-labelled
 * positive button that only closes the dialog is used instead.
 */
package com.velrotro.gpms365;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AllInOneController {

    public interface ConfirmDialog {
        void confirmDialog();
        /**
         * Returns a string resource id, which setNegativeButton uses as the button label.
         */
        int getNegativeTitle();
    }

    public interface CancelDialog {
        void cancelDialog();
        int getPositiveTitle();
    }

    public void showDialog(Activity activity, String msg, boolean cancelable, ConfirmDialog confirm) {
        // No CancelDialog is passed, so at most one button appears.
        showDialog(activity, msg, cancelable, confirm, null);
    }

    public void showDialog(Activity activity, String msg, boolean cancelable, final ConfirmDialog confirm, final CancelDialog cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(cancelable);
        if (confirm == null) {
            builder.setPositiveButton(R.string.wc_string_confirm, null);
        } else {
            builder.setNegativeButton(confirm.getNegativeTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirm.confirmDialog();
                }
            });
        }
        // Runs after the confirm branch, so when confirm is null this replaces the plain confirm
        // button rather than adding a second positive one.
        if (cancel != null) {
            builder.setPositiveButton(cancel.getPositiveTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel.cancelDialog();
                }
            });
        }
        builder.show();
    }
}
