/*
 * STAND-IN for the SFOnline channel billing SDK (not the real SDK): the listener a payment reports to.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
    void onSuccess(String result);

    void onFailed(String result);

    void onOderNo(String orderNo);
}
