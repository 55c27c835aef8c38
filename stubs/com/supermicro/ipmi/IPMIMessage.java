package com.supermicro.ipmi;

/**
 * Replacement of the maker's IPMI library (not served by any registry): the reply a BMC gave.
 */
public class IPMIMessage {

    public byte completionCode;

    IPMIMessage(byte completionCode) {
        this.completionCode = completionCode;
    }
}
