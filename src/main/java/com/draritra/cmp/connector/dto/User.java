/*
 * Mutable bean for one user account on a vServer: the user name, its role and the application it
 * applies to, how it authenticates, and whether the account is locked. All fields sit behind bare
 * getters and setters, so each is null until set and nothing checks that the values fit together.
 */
package com.draritra.cmp.connector.dto;

public class User {

    private String vServerName;
    private String userName;
    private String roleName;
    private String application;
    private String authenticationMethod;
    /**
     * A Boolean rather than a boolean, so null stands for an unknown lock state, kept apart from
     * false.
     */
    private Boolean accountLocked;

    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public Boolean getAccountLocked() {
        return accountLocked;
    }

    public void setAccountLocked(Boolean accountLocked) {
        this.accountLocked = accountLocked;
    }
}
