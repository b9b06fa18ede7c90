package com.bradato.securityad;

/**
 * The object classes and attribute names under which a directory holds its users and groups.
 */
public class DirectorySchema {

    private final String userObjectClass;
    private final String groupObjectClass;
    private final String sidAddr;
    private final String usernameAddr;
    private final String groupNameAddr;
    private final String groupDisplayNameAddr;
    private final String groupMembershipAddr;

    /**
     * @param userObjectClass the object class of users
     * @param groupObjectClass the object class of groups
     * @param sidAddr the attribute that identifies a user (read as binary)
     * @param usernameAddr the attribute that names a user
     * @param groupNameAddr the attribute that names a group
     * @param groupDisplayNameAddr the attribute that gives a group's display name
     * @param groupMembershipAddr the attribute of a group that lists its members' DNs
     */
    public DirectorySchema(String userObjectClass, String groupObjectClass, String sidAddr, String usernameAddr,
            String groupNameAddr, String groupDisplayNameAddr, String groupMembershipAddr) {
        this.userObjectClass = userObjectClass;
        this.groupObjectClass = groupObjectClass;
        this.sidAddr = sidAddr;
        this.usernameAddr = usernameAddr;
        this.groupNameAddr = groupNameAddr;
        this.groupDisplayNameAddr = groupDisplayNameAddr;
        this.groupMembershipAddr = groupMembershipAddr;
    }

    public String getUserObjectClass() {
        return userObjectClass;
    }

    public String getGroupObjectClass() {
        return groupObjectClass;
    }

    public String getSidAddr() {
        return sidAddr;
    }

    public String getUsernameAddr() {
        return usernameAddr;
    }

    public String getGroupNameAddr() {
        return groupNameAddr;
    }

    public String getGroupDisplayNameAddr() {
        return groupDisplayNameAddr;
    }

    public String getGroupMembershipAddr() {
        return groupMembershipAddr;
    }
}
