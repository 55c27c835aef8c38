package com.supermicro.ipmi;

import standin.BMC;

/**
 * Replacement of the maker's IPMI library (not served by any registry): opens sessions on the
 * BMC stand-in at the config's address.
 */
public class SessionControllerFactory {

    /**
     * Gives the command the new session's interface; null when no try of the given number
     * opened one (wrong user, password or privilege level).
     */
    public static ISessionController createSessionControllerWithRetry(IPMIInterfaceConfig config,
            IPMIOEMWebSettingCommand command, int retries) {
        BMC bmc = BMC.at(config.getAddress());
        for (int i = 0; i < retries; i++) {
            if (bmc.openSession(config.getUser(), config.getPassword(), config.getPrivilege())) {
                IPMIInterface session = new IPMIInterface(bmc, config.getPrivilege());
                command.setIPMIInterface(session);
                return session;
            }
        }
        return null;
    }
}
