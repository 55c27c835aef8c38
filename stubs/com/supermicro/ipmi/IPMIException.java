package com.supermicro.ipmi;

/**
 * Replacement of the maker's IPMI library (not served by any registry): a BMC refused a request
 * with the completion code of its reply.
 */
public class IPMIException extends Exception {

    private IPMIMessage message;

    IPMIException(byte completionCode) {
        super(String.format("completion code 0x%02X", completionCode & 0xff));
        message = new IPMIMessage(completionCode);
    }

    public IPMIMessage getIPMIMessage() {
        return message;
    }
}
