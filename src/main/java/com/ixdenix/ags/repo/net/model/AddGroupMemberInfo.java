/*
 * Immutable holder of a numeric group id plus user-id and phone strings, read only through
 * getters.
 */
package com.ixdenix.ags.repo.net.model;

public final class AddGroupMemberInfo {
    private final long groupId;
    private final String phones;
    private final String userIds;

    /**
     * Takes userIds before phones, the reverse of the field order.
     */
    public AddGroupMemberInfo(long groupId, String userIds, String phones) {
        this.groupId = groupId;
        this.userIds = userIds;
        this.phones = phones;
    }

    public final long getGroupId() {
        return groupId;
    }

    public final String getPhones() {
        return phones;
    }

    public final String getUserIds() {
        return userIds;
    }
}
