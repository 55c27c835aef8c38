package com.supermicro.ipmi;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;

import standin.BMC;

/**
 * Replacement of the maker's IPMI library (not served by any registry): the OEM commands that
 * read and write a BMC's NTP settings, and the time zone lists of both settings layouts.
 */
public class IPMIOEMWebSettingCommand {

    private static final String LEGACY_TIME_ZONES = "-1200 -1100 -1000 -0930 -0900 -0800 -0700 -0600 -0500"
            + " -0400 -0330 -0300 -0200 -0100 +0000 +0100 +0200 +0300 +0330 +0400 +0430 +0500 +0530 +0545"
            + " +0600 +0630 +0700 +0800 +0845 +0900 +0930 +1000 +1030 +1100 +1200 +1245 +1300 +1400";
    private static final String NAMED_TIME_ZONES = "Africa/Cairo Africa/Johannesburg Africa/Lagos Africa/Nairobi"
            + " America/Anchorage America/Argentina/Buenos_Aires America/Bogota America/Chicago America/Denver"
            + " America/Halifax America/Los_Angeles America/Mexico_City America/New_York America/Phoenix"
            + " America/Sao_Paulo America/St_Johns Asia/Dubai Asia/Hong_Kong Asia/Jakarta Asia/Kathmandu"
            + " Asia/Kolkata Asia/Seoul Asia/Shanghai Asia/Singapore Asia/Taipei Asia/Tehran Asia/Tokyo"
            + " Atlantic/Azores Australia/Adelaide Australia/Brisbane Australia/Darwin Australia/Perth"
            + " Australia/Sydney Europe/Berlin Europe/Istanbul Europe/London Europe/Moscow Europe/Paris"
            + " Pacific/Auckland Pacific/Honolulu UTC";

    private IPMIInterface ipmiInterface;

    public IPMIOEMWebSettingCommand(IPMIInterface ipmiInterface) {
        this.ipmiInterface = ipmiInterface;
    }

    public IPMIInterface getIPMIInterface() {
        return ipmiInterface;
    }

    void setIPMIInterface(IPMIInterface ipmiInterface) {
        this.ipmiInterface = ipmiInterface;
    }

    /**
     * Selector 0 is the settings block, 1 and 2 the primary and secondary server names.
     */
    public byte[] getNTPDateTime(byte selector) throws IPMIException {
        return ipmiInterface.sendRequest(BMC.GET_NTP, selector);
    }

    /**
     * Null data sends the selector alone, which leaves a server name empty.
     */
    public void setNTPDateTime(byte selector, byte[] data) throws IPMIException {
        byte[] value = data != null ? data : new byte[0];
        byte[] request = new byte[value.length + 1];
        request[0] = selector;
        System.arraycopy(value, 0, request, 1, value.length);
        ipmiInterface.sendRequest(BMC.SET_NTP, request);
    }

    public void setNewNTPSettings(byte[] data) throws IPMIException {
        ipmiInterface.sendRequest(BMC.SET_NEW_NTP, data);
    }

    /**
     * Byte 2 of a new layout block is 1; in a legacy block it is a time zone character.
     */
    public boolean isAutoDSTSupport(byte[] data) {
        return data != null && data.length > 2 && data[2] == 1;
    }

    public boolean isNewNTPAutoDSTEnable(byte[] data) {
        return data != null && data.length > 3 && data[3] == 1;
    }

    public static ArrayList<String> getNTPTimeZoneList() {
        return new ArrayList<>(Arrays.asList(LEGACY_TIME_ZONES.split(" ")));
    }

    public static ArrayList<String> getNewNTPTimeZoneArrayList() {
        return new ArrayList<>(Arrays.asList(NAMED_TIME_ZONES.split(" ")));
    }

    /**
     * Whether each named zone still changes to and from daylight saving time.
     */
    public static ArrayList<Boolean> getNewNTPTimeZoneSupportAutoList() {
        ArrayList<Boolean> list = new ArrayList<>();
        getNewNTPTimeZoneArrayList().forEach((zone) -> list.add(!ZoneId.of(zone).getRules().getTransitionRules().isEmpty()));
        return list;
    }
}
