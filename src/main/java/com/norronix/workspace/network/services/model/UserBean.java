/*
 * Holds a user's unique id, nickname and role names. It is built either empty or from a Gson
 * LinkedTreeMap, such as the payloads handed to EventGetData.
 */
package com.norronix.workspace.network.services.model;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

public class UserBean {
    private String UserUniqueId;
    private String UserNickname;
    private List<String> Roles;

    public UserBean() {

    }

    /**
     * Reads the keys UserUniqueId, UserNickname and Roles. A missing string key leaves that field
     * null, but a missing Roles throws NullPointerException in the loop. A Roles value that is not
     * an ArrayList, or an entry that is not a String, throws ClassCastException.
     */
    public UserBean(LinkedTreeMap user) {
        UserUniqueId = (String) user.get("UserUniqueId");
        UserNickname = (String) user.get("UserNickname");
        ArrayList rolesList = (ArrayList) user.get("Roles");
        // The roles are copied into a fresh list, so this bean keeps no reference to the map's
        // list.
        Roles = new ArrayList<>();
        for (Object role : rolesList) {
            Roles.add((String) role);
        }
    }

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

    /**
     * Returns the stored list itself, so any change a caller makes to it changes this bean.
     */
    public List<String> getRoles() {
        return Roles;
    }

    public void setRoles(List<String> roles) {
        Roles = roles;
    }

    @Override
    public String toString() {
        return "UserBean{" +
                "UserUniqueId='" + UserUniqueId + '\'' +
                ", UserNickname='" + UserNickname + '\'' +
                ", Roles=" + Roles +
                '}';
    }
}
