package com.supermicro.redfish;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Replacement of the maker's Redfish library (not served by any registry): the HTTP client it
 * prepares, which honours the JVM's system properties (trust store, proxies, host names).
 */
public class AuthClient {

    public CloseableHttpClient prepareHttpClient() {
        return HttpClients.createSystem();
    }
}
