package com.supermicro.ipmi;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import standin.BMC;

/**
 * Replacement of the maker's IPMI library (not served by any registry): reads the BMC's SEL
 * clock.
 */
public class IPMISELCommand {

    private IPMIInterface ipmiInterface;

    public IPMISELCommand(IPMIInterface ipmiInterface) {
        this.ipmiInterface = ipmiInterface;
    }

    /**
     * The BMC's clock, seconds since 1970 sent low byte first, in UTC; empty when it refuses.
     */
    public String getSELTimeWithSpecificFormat(String format) {
        try {
            byte[] time = ipmiInterface.sendRequest(BMC.GET_SEL_TIME);
            long seconds = 0;
            for (int i = 3; i >= 0; i--) {
                seconds = (seconds << 8) | (time[i] & 0xff);
            }
            return DateTimeFormatter.ofPattern(format, Locale.ENGLISH)
                    .format(Instant.ofEpochSecond(seconds).atOffset(ZoneOffset.UTC));
        } catch (IPMIException e) {
            return "";
        }
    }
}
