/*
 * Group callbacks fall into two kinds. Those ending in errorCode answer a request this client
 * made. The rest report what another user did and carry that user instead of a code. All get the
 * client's app key and username first.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorUser;

import java.util.List;

/**
 * Group results, and group events that other users cause.
 */
public interface TaldelorGroupListener {
    /**
     * Decoded from an APPLY_JOIN_GROUP payload by TaldelorConnection.dispatchPayload, where
     * applicant is the payload's sender.
     */
    void onApplyJoinGroup(String appKey, String username, TaldelorGroup group, TaldelorUser applicant, String reason);
    void onChangeGroupOwner(String appKey, String username, TaldelorGroup group, TaldelorUser newOwner, int errorCode);
    void onCreateGroup(String appKey, String username, TaldelorGroup group, int errorCode);
    void onDismissGroup(String appKey, String username, TaldelorGroup group, int errorCode);
    void onGetGroupDetail(String appKey, String username, TaldelorGroup group, int errorCode);
    void onGetGroupList(String appKey, String username, List<TaldelorGroup> groups, int errorCode);
    /**
     * pageIndex is the page that was asked for, so callers can match replies to requests.
     */
    void onGetGroupUserList(String appKey, String username, TaldelorGroup group, List<TaldelorUser> users, int pageIndex, int errorCode);
    /**
     * admin is the user who dismissed the group.
     */
    void onGroupDismissedByUser(String appKey, String username, TaldelorGroup group, TaldelorUser admin);
    void onJoinGroup(String appKey, String username, TaldelorGroup group, int errorCode);
    void onKickUser(String appKey, String username, TaldelorGroup group, TaldelorUser user, int errorCode);
    void onLeaveGroup(String appKey, String username, TaldelorGroup group, int errorCode);
    void onModifyGroup(String appKey, String username, TaldelorGroup group, int errorCode);
    /**
     * Decoded from a group payload of any type other than the two apply types; inviter is the
     * sender and reason is the payload's reason text.
     */
    void onReceiveGroupInvite(String appKey, String username, TaldelorGroup group, TaldelorUser inviter, String reason);
    /**
     * applicantJoin is true only when the payload's agree byte is 1; taker is the user who
     * answered.
     */
    void onRespApplyJoinGroup(String appKey, String username, TaldelorGroup group, TaldelorUser taker, boolean applicantJoin, String reason);
    void onSearchGroup(String appKey, String username, List<TaldelorGroup> groups, int errorCode);
    void onUserJoinGroup(String appKey, String username, TaldelorGroup group, TaldelorUser beinvited);
    /**
     * beKicked is the removed member and admin the one who removed them.
     */
    void onUserKickedFromGroupByUser(String appKey, String username, TaldelorGroup group, TaldelorUser beKicked, TaldelorUser admin);
    void onUserLeaveGroup(String appKey, String username, TaldelorGroup group, TaldelorUser leaver);
}
