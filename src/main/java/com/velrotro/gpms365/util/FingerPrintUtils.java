/*
 * Checks whether fingerprint login can be used: hardware on API 23 or later first, then a secure
 * screen lock, then at least one enrolled fingerprint.
 */
package com.velrotro.gpms365.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

public class FingerPrintUtils {

    public static boolean isDeviceSupported(Context context) {
        // FingerprintManager exists only from API 23 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    /**
     * @return 0 usable, 1 no fingerprint hardware, 3 no fingerprint enrolled, 4 no screen lock
     */
    public static int canFingerprintAvailable(Context context) {
        if (!isDeviceSupported(context)) return 1;
        // The lock is checked before enrolment, so a device with neither returns 4, not 3.
        if (!context.getSystemService(KeyguardManager.class).isKeyguardSecure()) return 4;
        if (!context.getSystemService(FingerprintManager.class).hasEnrolledFingerprints()) return 3;
        return 0;
    }
}
