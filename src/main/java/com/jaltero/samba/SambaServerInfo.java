/*
 * Holds a manually configured SMB server: its address, an optional display alias, credentials and
 * workgroup. toString produces the label shown for it in the server list.
 */
package com.jaltero.samba;

public class SambaServerInfo {

    private String address;
    private String alias;
    private String userName;
    private String password;
    private String workgroup;

    public SambaServerInfo() {

    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWorkgroup() {
        return workgroup;
    }

    public void setWorkgroup(String workgroup) {
        this.workgroup = workgroup;
    }
    
    @Override
    public String toString() {
        if (alias == null || alias.length() <= 0){
            return "[SMB]" + address
                    + (userName != null && userName.length() > 0 ? "-" + userName  : "");
        } else {
            return "[SMB]" + alias
                    + (userName != null && userName.length() > 0 ? "-" + userName  : "");
        }
    }
}
