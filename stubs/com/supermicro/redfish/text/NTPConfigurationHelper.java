package com.supermicro.redfish.text;

import com.supermicro.ipmi.IPMIInterfaceConfig;

/**
 * Replacement of the maker's Redfish library (not served by any registry): the NTP settings and
 * their Redfish access. The BMC stand-in offers no Redfish, so the Redfish members find no
 * method; IPMIDateTimeControl.setConfig takes the IPMI OEM path and never reaches them.
 */
public class NTPConfigurationHelper {

    public NTPConfigurationHelper(IPMIInterfaceConfig config) {
    }

    public NTPAttributes getConfigurationInstance() {
        return new NTPAttributes();
    }

    public boolean isMethodSupported() {
        return false;
    }

    /**
     * Null: there is no Redfish service to read from.
     */
    public NTPAttributes getConfiguration() {
        return null;
    }

    /**
     * Does nothing: there is no Redfish service to write to.
     */
    public void setConfiguration(NTPAttributes attributes) {
    }

    public static class NTPAttributes {

        private boolean isNTPEnable;
        private boolean isDaylightSavingTimeEnable;
        private boolean isLegacyFormat;
        private boolean isInsufficientPrivilege;
        private String timeZoneOffset;
        private String primaryNTPServer;
        private String secondaryNTPServer;
        private String dateTime;

        public boolean isNTPEnable() {
            return isNTPEnable;
        }

        public void setNTPEnable(boolean isNTPEnable) {
            this.isNTPEnable = isNTPEnable;
        }

        public boolean isDaylightSavingTimeEnable() {
            return isDaylightSavingTimeEnable;
        }

        public void setDaylightSavingTimeEnable(boolean isDaylightSavingTimeEnable) {
            this.isDaylightSavingTimeEnable = isDaylightSavingTimeEnable;
        }

        public boolean isLegacyFormat() {
            return isLegacyFormat;
        }

        public void setLegacyFormat(boolean isLegacyFormat) {
            this.isLegacyFormat = isLegacyFormat;
        }

        public void setInsufficientPrivilege(boolean isInsufficientPrivilege) {
            this.isInsufficientPrivilege = isInsufficientPrivilege;
        }

        public String getTimeZoneOffset() {
            return timeZoneOffset;
        }

        public void setTimeZoneOffset(String timeZoneOffset) {
            this.timeZoneOffset = timeZoneOffset;
        }

        public String getPrimaryNTPServer() {
            return primaryNTPServer;
        }

        public void setPrimaryNTPServer(String primaryNTPServer) {
            this.primaryNTPServer = primaryNTPServer;
        }

        public String getSecondaryNTPServer() {
            return secondaryNTPServer;
        }

        public void setSecondaryNTPServer(String secondaryNTPServer) {
            this.secondaryNTPServer = secondaryNTPServer;
        }

        public String getDateTime() {
            return dateTime;
        }

        public void setDateTime(String dateTime) {
            this.dateTime = dateTime;
        }
    }
}
