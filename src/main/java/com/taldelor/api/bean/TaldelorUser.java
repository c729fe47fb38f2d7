/*
 * Holds one user's profile as a message target. Identity rests on username alone: equals and
 * hashCode ignore userID, nickname, icon, sex and extraInfo, so two objects with the same username
 * but different userIDs are equal. The no-arg constructor yields a user with a null username that
 * equals every other user lacking one.
 */
package com.taldelor.api.bean;

/*
 * 用户类
 */
public class TaldelorUser implements TaldelorTargetable {
    private String nickName;
    private String userIcon;
    private String username;
    private long userID; //用户ID
    private TaldelorSex sex;
    private String extraInfo;

    public TaldelorUser() {
    }

    public TaldelorUser(String username) {
        this.username = username;
    }

    /**
     * 用户对象的构造函数
     *
     * @param username 用户名
     * @param nickName 昵称
     * @param sex      用户性别
     */
    public TaldelorUser(String username, String userIcon, long userID, String nickName,
                     TaldelorSex sex) {
        // extraInfo is not among the parameters and stays null.
        super();
        this.username = username;
        this.userIcon = userIcon;
        this.userID = userID;
        this.nickName = nickName;
        this.sex = sex;
    }

    @Override
    public final boolean equals(Object another) {
        if (this == another)
            return true;
        if (!(another instanceof TaldelorUser))
            return false;
        TaldelorUser temp = (TaldelorUser) another;
        if (username == null) {
            // Null usernames match only each other.
            return temp.username == null;
        } else return username.equals(temp.username);
    }

    /**
     * 返回用户附加属性
     */
    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * 获取用户的昵称
     *
     * @return 用户的昵称
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * 获取用户性别
     *
     * @return 用户性别
     */
    public TaldelorSex getSex() {
        return sex;
    }

    public long getUserID() {
        return userID;
    }

    /**
     * 获取用户头像
     */
    public String getUserIcon() {
        return userIcon;
    }

    /**
     * 获取用户名
     *
     * @return 用户名
     */
    public String getUsername() {
        return username;
    }

    @Override
    public final int hashCode() {
        // A null username hashes to 31, otherwise the String hash plus 31, keeping equal users on
        // equal hashes.
        return ((username == null) ? 0 : username.hashCode()) + 31;
    }

    /**
     * 设置用户附加属性
     */
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * 设置用户的昵称
     *
     * @param nickName 待设置的用户昵称
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * 设置用户性别
     *
     * @param sex 待设置的用户性别
     */
    public void setSex(TaldelorSex sex) {
        this.sex = sex;
    }

    /**
     * 设置用户userId
     */
    public void setUserID(long userID) {
        // Changing the id does not affect equality or hashing; username, which does, has no setter
        // in this class and is fixed once constructed.
        this.userID = userID;
    }

    /**
     * 设置用户头像
     */
    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    @Override
    public final String toString() {
        // Shows only the username.
        return "TaldelorUser [username=" + username + "]";
    }

}
