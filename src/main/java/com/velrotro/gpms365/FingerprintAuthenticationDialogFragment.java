/*
 * Runs a fingerprint authentication while the dialog is resumed and reports the outcome to its
 * host, which must be a MainActivity. The stage set before showing picks the message. Only the
 * FINGERPRINT stage starts listening, in onResume, and onPause cancels through the
 * CancellationSignal. Success, failure and error each end the dialog and call onPurchased(true,
 * ...): on success with the result's crypto object, otherwise with the one from setCryptoObject.
 */
package com.velrotro.gpms365;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;

/**
 * Asks for a fingerprint (stage FINGERPRINT) and hands the crypto object to MainActivity.onPurchased:
 * only a real authentication lets its cipher encrypt.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED
    }

    private FingerprintManager.CryptoObject mCryptoObject;
    private Stage mStage = Stage.FINGERPRINT;
    private CancellationSignal mCancellationSignal;

    /**
     * Must be set before onResume, since authenticate receives whatever mCryptoObject holds at
     * that moment.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_title)
                .setMessage(mStage == Stage.FINGERPRINT ? R.string.fingerprint_description : R.string.fingerprint_new_enrolled)
                .setNegativeButton(R.string.wc_string_cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStage == Stage.FINGERPRINT) {
            mCancellationSignal = new CancellationSignal();
            // A null handler makes the callbacks arrive on the main thread; the 0 is the flags
            // argument.
            getActivity().getSystemService(FingerprintManager.class)
                    .authenticate(mCryptoObject, mCancellationSignal, 0, mCallback, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    private void stopListening() {
        // Nulling the signal marks listening as over, and onResult checks it, so a callback
        // arriving after a cancel, or a second callback, is ignored.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    private void onResult(FingerprintManager.CryptoObject cryptoObject) {
        if (mCancellationSignal == null) return; // our own cancel
        // Runs before dismiss, so the onPause that dismissing brings finds the signal already
        // null.
        stopListening();
        dismiss();
        ((MainActivity) getActivity()).onPurchased(true, cryptoObject);
    }

    /**
     * All three callbacks funnel into onResult, which drops any that arrive after listening has
     * stopped.
     */
    private final FingerprintManager.AuthenticationCallback mCallback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            onResult(result.getCryptoObject());
        }

        // A finger that is not recognised is reported here; the first one already ends the dialog
        // and hands over the crypto object given to setCryptoObject.
        @Override
        public void onAuthenticationFailed() {
            onResult(mCryptoObject);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            onResult(mCryptoObject);
        }
    };
}
