/*
 * A game role's identity and standing, held as plain strings with one getter and setter per field.
 * Nothing is validated, so any field stays null until it is set.
 */
package com.torrora.android.sdk.bean;

/**
 * The player's role in the game, as it is reported to the SDK server.
 */
public class QGRoleInfo {
    private String roleId;
    private String roleName;
    /**
     * Role level and VIP level are strings, so no numeric range is enforced; a reader gets back
     * exactly what the caller set.
     */
    private String roleLevel;
    private String serverName;
    private String vipLevel;
    /**
     * Like every other field here, this may be left null by a caller that has no value for it.
     */
    private String rolePartyName;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getRolePartyName() {
        return rolePartyName;
    }

    public void setRolePartyName(String rolePartyName) {
        this.rolePartyName = rolePartyName;
    }
}
