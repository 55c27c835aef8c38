package com.supermicro.ipmi;

import java.util.Arrays;

import standin.BMC;

/**
 * Replacement of the maker's IPMI library (not served by any registry): a session's channel to
 * the BMC stand-in, at the privilege level the session was opened with.
 */
public class IPMIInterface implements ISessionController {

    private BMC bmc;
    private int privilege;
    private boolean isClosed = false;

    IPMIInterface(BMC bmc, int privilege) {
        this.bmc = bmc;
        this.privilege = privilege;
    }

    /**
     * Returns the reply's data, or throws with its completion code when that is not 0; a closed
     * session answers 0xD5 (not supported in present state).
     */
    byte[] sendRequest(int command, byte... data) throws IPMIException {
        byte[] reply = isClosed ? new byte[] {(byte) 0xD5} : bmc.request(privilege, command, data);
        if (reply[0] != 0) {
            throw new IPMIException(reply[0]);
        }
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    @Override
    public void closeSession() {
        isClosed = true;
    }
}
