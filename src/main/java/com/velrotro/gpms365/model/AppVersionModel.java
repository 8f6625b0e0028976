/*
 * Holds the app's fixed version string and runs the version check, deferring it while HttpConfig
 * has no API domain. A deferral is one 5-second RxJava timer kept in a static field; when it fires
 * it clears the field and re-runs the check, repeating until a domain exists.
 */
package com.velrotro.gpms365.model;

import android.support.annotation.NonNull;

import com.velrotro.gpms365.service.HttpConfig;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class AppVersionModel {

    private static String TAG = AppVersionModel.class.getSimpleName();

    public interface Callback {

        /**
         * 是否要呼叫新版本確認接口
         */
        boolean callNewVersionCheck();

        void onSuccess(String message);

        void onError(String message);

        void onUpgrade(String message);

        void onWebMaintenance();
    }

    private static Disposable mCheckoutAppVersionDisposable = null;

    /**
     * 版本確認
     */
    public static void checkoutAppVersion(@NonNull final Callback callback) {

        // API domain not yet known: retry in 5 seconds
        if (HttpConfig.getApiDomain().isEmpty()) {
            // While a timer is pending, further calls add no timer, and their callbacks are never
            // retried.
            if (mCheckoutAppVersionDisposable == null) {

                mCheckoutAppVersionDisposable = Observable
                    .timer(5, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            // Cleared first so the re-run can schedule another timer if the domain
                            // is still empty.
                            mCheckoutAppVersionDisposable = null;
                            checkoutAppVersion(callback);
                        }
                    });
            }

            return;
        }

        // result is currently not acted upon
        if (callback.callNewVersionCheck()) {
        }
    }

    public static String getAppVersion() {
        return "1.12.187";
    }
}
