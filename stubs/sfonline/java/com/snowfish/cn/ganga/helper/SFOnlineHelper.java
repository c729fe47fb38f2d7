/*
 * STAND-IN for the SFOnline channel login and billing SDK (not the real SDK; a sign-in and billing
 * service is not rebuilt here). login answers later on the main thread with a signed-in user of
 * this device; logout reaches the listener's onLogout; pay answers unpaid (onFailed) unless a test's
 * own call to setPaidForTest(true) has set it paid.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class SFOnlineHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String CHANNEL_USER_ID = UUID.randomUUID().toString().substring(0, 8);
    private static SFOnlineLoginListener loginListener;
    private static boolean paid;
    private static int orders;

    private SFOnlineHelper() {
    }

    public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
        loginListener = listener;
    }

    public static void login(Activity activity, final Object customParams) {
        final SFOnlineLoginListener listener = loginListener;
        MAIN.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onLoginSuccess(new SFOnlineUser(activity.getPackageName(), "sfonline",
                            CHANNEL_USER_ID, UUID.randomUUID().toString()), customParams);
                }
            }
        });
    }

    public static void logout(Activity activity, final Object customParams) {
        final SFOnlineLoginListener listener = loginListener;
        MAIN.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onLogout(customParams);
                }
            }
        });
    }

    public static void pay(Activity activity, final int price, String unitName, int count, final String itemName,
            String callbackUrl, final SFOnlinePayResultListener listener) {
        final boolean paidNow = paid;
        final String orderNo = "SF" + System.currentTimeMillis() + "-" + (++orders);
        MAIN.post(new Runnable() {
            public void run() {
                listener.onOderNo(orderNo);
                if (paidNow) {
                    listener.onSuccess("paid " + price + " for " + itemName);
                } else {
                    listener.onFailed("unpaid: " + itemName);
                }
            }
        });
    }

    /** Only a test's own call may set payments paid. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }
}
