/*
 * STAND-IN for the SFOnline channel login SDK (not the real SDK): the listener its login and logout
 * report to.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener {
    void onLoginSuccess(SFOnlineUser user, Object customParams);

    void onLoginFailed(String reason, Object customParams);

    void onLogout(Object customParams);
}
