/*
 * Stand-in for the Play licensing library's LicenseChecker. The licence server it stands for can't
 * be had here, and this one refuses every request: each check answers NOT_LICENSED. As with the
 * real checker, the Policy the app hands in processes that answer and decides whether the callback
 * hears allow or dontAllow. The answer arrives on the main thread, after checkAccess returns.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // Unlike the library, it never answers at once when the policy already allows access.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResponseData refusal = new ResponseData();
                policy.processServerResponse(Policy.NOT_LICENSED, refusal);
                if (policy.allowAccess()) {
                    callback.allow(Policy.NOT_LICENSED);
                } else {
                    callback.dontAllow(Policy.NOT_LICENSED);
                }
            }
        });
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
