package com.norronix.workspace.network.services.model;

import java.util.List;

/**
 * Answer of POST api/auth: the meeting token and the user it was given to, with the role
 * names of model.Role.
 */
public class AuthBean {
    private String Token;
    private String UserUniqueId;
    private List<String> Roles;

    public String getToken() {
        return Token;
    }

    public String getUserUniqueId() {
        return UserUniqueId;
    }

    public List<String> getRoles() {
        return Roles;
    }
}
