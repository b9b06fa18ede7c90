package com.bradato.securityad;

/**
 * The object classes and attribute names under which a directory holds its users and groups.
 */
public class DirectorySchema {

    /**
     * All fields are final and set once, so an instance never changes and configs can share it.
     */
    private final String userObjectClass;
    private final String groupObjectClass;
    /**
     * Every connection asks for this attribute as binary, so a value read from it is not a string.
     */
    private final String sidAttr;
    private final String usernameAttr;
    private final String groupNameAttr;
    private final String groupDisplayNameAttr;
    /**
     * Members are given by DN, not by id, so membership is matched against the DNs of the users
     * found.
     */
    private final String groupMembershipAttr;

    /**
     * @param userObjectClass the object class of users
     * @param groupObjectClass the object class of groups
     * @param sidAttr the attribute that identifies a user (read as binary)
     * @param usernameAttr the attribute that names a user
     * @param groupNameAttr the attribute that names a group
     * @param groupDisplayNameAttr the attribute that gives a group's display name
     * @param groupMembershipAttr the attribute of a group that lists its members' DNs
     */
    public DirectorySchema(String userObjectClass, String groupObjectClass, String sidAttr, String usernameAttr,
            String groupNameAttr, String groupDisplayNameAttr, String groupMembershipAttr) {
        // Values are stored as given, with no null or empty check.
        this.userObjectClass = userObjectClass;
        this.groupObjectClass = groupObjectClass;
        this.sidAttr = sidAttr;
        this.usernameAttr = usernameAttr;
        this.groupNameAttr = groupNameAttr;
        this.groupDisplayNameAttr = groupDisplayNameAttr;
        this.groupMembershipAttr = groupMembershipAttr;
    }

    public String getUserObjectClass() {
        return userObjectClass;
    }

    public String getGroupObjectClass() {
        return groupObjectClass;
    }

    public String getSidAttr() {
        return sidAttr;
    }

    public String getUsernameAttr() {
        return usernameAttr;
    }

    public String getGroupNameAttr() {
        return groupNameAttr;
    }

    public String getGroupDisplayNameAttr() {
        return groupDisplayNameAttr;
    }

    public String getGroupMembershipAttr() {
        return groupMembershipAttr;
    }
}
