package com.supermicro.ipmi;

/**
 * Replacement of the maker's IPMI library (not served by any registry): an open session.
 */
public interface ISessionController {
    void closeSession();
}
