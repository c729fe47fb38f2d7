/*
 * Holds the data of one group (圈子) as a message target, keyed by its id. equals and hashCode both
 * look only at groupId, so two instances with the same id count as the same group whatever their
 * name, owner or limit say. A group built by the constructor with just an id can therefore be used
 * to look up a fuller one in a set or map.
 */
package com.taldelor.api.bean;

/**
 * 圈子类
 */
public class TaldelorGroup implements TaldelorTargetable {

    private String groupId; //圈子id
    private String groupName; //圈子名字
    private int ownerType;
    private TaldelorUser owner; //圈子创建者
    private String groupHead; //大头像
    private String groupInfo; //圈子描述
    private int limit; //圈子最大人数
    private int approval;//添加圈子是否需要审核

    /**
     * Only the id is set here; every other field stays null or 0 until its setter is called.
     */
    public TaldelorGroup(String groupID) {
        this.groupId = groupID;
    }

    @Override
    public final boolean equals(Object another) {
        if (this == another)
            return true;
        if (!(another instanceof TaldelorGroup))
            return false;
        TaldelorGroup temp = (TaldelorGroup) another;
        // Two null ids are equal, so all groups without an id compare equal to each other.
        if (groupId == null) {
            if (temp.groupId != null)
                return false;
        } else if (!groupId.equals(temp.groupId)) {
            return false;
        }
        return true;
    }

    public int getApproval() {
        return approval;
    }

    public String getGroupHead() {
        return groupHead;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupInfo() {
        return groupInfo;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * 获取圈子创建者信息
     */
    public TaldelorUser getOwner() {
        return owner;
    }

    public int getOwnerType() {
        return ownerType;
    }

    @Override
    public final int hashCode() {
        // Matches equals by hashing only the id; a null id gives 31, which keeps it consistent
        // with the null case in equals.
        return 31 + ((groupId == null) ? 0 : groupId.hashCode());
    }

    /**
     * 设置添加圈子是否需要审核
     */
    public void setApproval(int approval) {
        this.approval = approval;
    }

    /**
     * 设置圈子头像
     */
    public void setGroupHead(String groupHead) {
        this.groupHead = groupHead;
    }

    /**
     * 设置圈子id
     */
    public void setGroupId(String groupId) {
        // The id is the equality and hash key, so change it only while the object is not held in a
        // HashSet or as a HashMap key, or later lookups will miss it.
        this.groupId = groupId;
    }

    /**
     * 设置圈子描述
     */
    public void setGroupInfo(String groupInfo) {
        this.groupInfo = groupInfo;
    }

    /**
     * 设置圈子名字
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * 设置圈子最大人数
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * 设置圈子创建者信息
     */
    public void setOwner(TaldelorUser owner) {
        this.owner = owner;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    @Override
    public final String toString() {
        // Leaves out groupHead, groupInfo and approval.
        return "TaldelorGroup [groupId=" + groupId + ", groupName=" + groupName
                + ", ownerType=" + ownerType + ", owner=" + owner + ", limit="
                + limit + "]";
    }
}
