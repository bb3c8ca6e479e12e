/*
 * Holds one meeting participant's id, nickname and role names. getRoles hands out the stored array
 * itself, so changes a caller makes to it show up in this object.
 */
package com.norronix.workspace.model;

public class MeetingUser {

    private String UserUniqueId;
    private String UserNickname;
    private String[] Roles;

    public String getUserUniqueId() {
        return UserUniqueId;
    }

    public void setUserUniqueId(String userUniqueId) {
        UserUniqueId = userUniqueId;
    }

    public String getUserNickname() {
        return UserNickname;
    }

    public void setUserNickname(String userNickname) {
        UserNickname = userNickname;
    }

    public String[] getRoles() {
        return Roles;
    }

    public void setRoles(String[] roles) {
        Roles = roles;
    }
}
