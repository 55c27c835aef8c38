package com.supermicro.ipmi;

/**
 * Replacement of the maker's IPMI library (not served by any registry): what a session on a BMC
 * is opened with.
 */
public class IPMIInterfaceConfig {

    private String address;
    private String user;
    private String password;
    private int privilege;

    public IPMIInterfaceConfig(String address, String user, String password, int privilege) {
        this.address = address;
        this.user = user;
        this.password = password;
        this.privilege = privilege;
    }

    public String getAddress() {
        return address;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public int getPrivilege() {
        return privilege;
    }
}
