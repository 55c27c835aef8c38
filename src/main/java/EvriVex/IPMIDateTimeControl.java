/*
 * Reads and writes a BMC's NTP, time-zone and daylight-saving settings on one background worker
 * thread, and reports every step to a callback through updateStatus with numeric codes. The public
 * getNTPSettings and setNTPSettings only queue a task. That task picks either the IPMI OEM path or
 * the helper's own get/set path, so setConfig must run first to supply the config and helper. The
 * OEM write path reads the current raw NTP blocks, writes only the groups that differ, closes the
 * session, then polls a fresh session until the device reports the requested values.
 */
package EvriVex;

import com.supermicro.ipmi.IPMIException;
import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.IPMIOEMWebSettingCommand;
import com.supermicro.ipmi.IPMISELCommand;
import com.supermicro.ipmi.ISessionController;
import com.supermicro.ipmi.SessionControllerFactory;
import com.supermicro.redfish.text.NTPConfigurationHelper;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class IPMIDateTimeControl {

    // format => "yyyy/MM/dd(Year Month Day) HH:mm:ss(24-hour) EEE(Day of week)"
    public static final String CURRENT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss EEE";
    
    /**
     * Selectors passed to getNTPDateTime and setNTPDateTime to choose the settings block, the
     * primary server block or the secondary server block.
     */
    public static final byte NTP_SETTINGS = 0x00;
    public static final byte NTP_DNS_PRIMARY = 0x01;
    public static final byte NTP_DNS_SECONDARY = 0x02;
    
    /**
     * With one worker, queued get and set tasks run one at a time in submission order, so a read
     * never overlaps a write.
     */
    private final int THREAD_POOL_MAXIMUN = 1;
    
    /**
     * Receives every status code, always from the worker thread rather than the caller's thread.
     */
    private DateTimeInterface listenser = null;
    private ThreadPoolExecutor excutor = null;
    private IPMIInterfaceConfig ipmiCfg = null;
    private NTPConfigurationHelper helper = null;
    
    /**
     * False until setConfig runs; from then on both dispatchers take the OEM path without
     * consulting the helper.
     */
    private boolean forceUseOEMCommand;
    
    /**
     * Only the callback and the worker exist after construction; ipmiCfg and helper stay null
     * until setConfig.
     */
    public IPMIDateTimeControl(DateTimeInterface callback) {
        listenser = callback;
        excutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_MAXIMUN);
    }

    /**
     * Replaces the config, builds a new helper bound to it, and turns on OEM forcing for all later
     * tasks.
     */
    public void setConfig (IPMIInterfaceConfig config) {
        ipmiCfg = config;
        helper = new NTPConfigurationHelper(config);
        forceUseOEMCommand = true;
    }
    
    public NTPConfigurationHelper getConfigurationHelper() {
        return helper;
    }
    
    /**
     * Returns at once; the result arrives later as status 0 with an attributes object, or as
     * status 2 on failure.
     */
    public void getNTPSettings() {
        excutor.submit(()->{
            // The short-circuit means helper.isMethodSupported() is not called while OEM forcing
            // is on.
            if(forceUseOEMCommand || helper.isMethodSupported()) {
                getNTPSettingsWithOEM();
            } else {
                getNTPSettingsWithRedfish();
            }
        });
    }
    
    public void setNTPSettings(NTPConfigurationHelper.NTPAttributes attributes) {
        excutor.submit(()->{
            if(forceUseOEMCommand || !helper.isMethodSupported()) {
                setNTPSettingsWithOEM(attributes);
            } else {
                setNTPSettingsWithRedfish(attributes);
            }
        });
    }

    /**
     * Sends status 7 and nothing else when a config is present with a privilege other than 4.
     * Otherwise it sends 1, then either 2 for a missing config, session or read, or 0 with the
     * attributes. A session opened here is closed on every path.
     */
    private void getNTPSettingsWithOEM() {
        ISessionController controller = null;
        NTPConfigurationHelper.NTPAttributes attributes = null;
        
        // only administrator privilege (4) may read the NTP settings
        if (ipmiCfg != null && ipmiCfg.getPrivilege() != 4) {
            listenser.updateStatus(7, null);

        } else {
            listenser.updateStatus(1, null);
            
            if (ipmiCfg == null) {
                listenser.updateStatus(2, null);
            } else {
                // Taken before the session is opened, so the one-second floor applied later counts
                // connection time too.
                Instant beginTimestamp = getTimerRecord();
                
                IPMIOEMWebSettingCommand command = new IPMIOEMWebSettingCommand(null);

                controller = SessionControllerFactory.createSessionControllerWithRetry(
                        ipmiCfg,
                        command,
                        10
                );

                if (controller == null) {
                    listenser.updateStatus(2, null);
                } else {
                    // The SEL command reuses the open session's interface to read the device clock
                    // as text, and that text is attached to the attributes.
                    IPMISELCommand ipmiSELCommand = new IPMISELCommand(command.getIPMIInterface());
                    String currentDateTime = ipmiSELCommand.getSELTimeWithSpecificFormat(CURRENT_DATE_TIME_FORMAT);
                    
                    // A read refused for privilege still returns an object (marked insufficient
                    // privilege), so it goes out as status 0, not 2.
                    attributes = getAttributes(command);
                    if (attributes != null) {
                        attributes.setDateTime(currentDateTime);
                        setTimerWaiting(beginTimestamp, 1000);
                        listenser.updateStatus(0, attributes);
                    } else {
                        listenser.updateStatus(2, attributes);
                    }
                }
            }
        }
        
        if (controller != null) {
            controller.closeSession();
        }
    }
    
    /**
     * Same 1 then 0 or 2 sequence as the OEM read, with no privilege check and no device clock
     * attached.
     */
    private void getNTPSettingsWithRedfish() {
        listenser.updateStatus(1, null);
        
        Instant beginTimestamp = getTimerRecord();
        
        NTPConfigurationHelper.NTPAttributes attributes = helper.getConfiguration();

        if (attributes != null) {
            setTimerWaiting(beginTimestamp, 1000);
            listenser.updateStatus(0, attributes);
        } else {
            listenser.updateStatus(2, null);
        }
    }

    /**
     * Sends status 4 and waits a second, then writes only what differs from the device. For
     * example, if only the primary server changed, only the NTP_DNS_PRIMARY block is written.
     * Success needs every write to finish and isAttributesChanged to confirm them, giving 5 then
     * 3; anything else ends in 6.
     */
    private void setNTPSettingsWithOEM(NTPConfigurationHelper.NTPAttributes attributes) {
        ISessionController controller = null;
        boolean result = false;
        
        listenser.updateStatus(4, null);
        try {
            // An interrupt here is only printed; the write still proceeds.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (ipmiCfg == null) {
            listenser.updateStatus(6, null);
        } else {
            
            IPMIOEMWebSettingCommand command = new IPMIOEMWebSettingCommand(null);
            controller = SessionControllerFactory.createSessionControllerWithRetry(ipmiCfg, command, 10);
            if (controller == null) {
                if (EvriVex_2.showException) {
                    System.out.println("createSessionControlle fail in RAKP panel");
                }
                listenser.updateStatus(6, null);
                
            } else {  
                NTPConfigurationHelper.NTPAttributes currentAttributes = getAttributes(command);
                // A failed read (null) writes nothing, so result stays false and status 6 follows.
                if (currentAttributes != null) try {
                    // The settings block is read back before editing, so bytes this code does not
                    // set keep the device's values.
                    if (currentAttributes.isNTPEnable() != attributes.isNTPEnable() ||
                            currentAttributes.isDaylightSavingTimeEnable() != attributes.isDaylightSavingTimeEnable() ||
                            !currentAttributes.getTimeZoneOffset().equalsIgnoreCase(attributes.getTimeZoneOffset())) {

                        byte[] ntpData = command.getNTPDateTime(NTP_SETTINGS);
                        // Legacy layout: byte 0 is the enable flag, bytes 1 to 5 hold the offset
                        // text, and byte 6 is the DST flag. The other layout uses byte 0, byte 1
                        // as a zone index and byte 3, and is written through setNewNTPSettings.
                        if(attributes.isLegacyFormat()) {
                            ntpData[0] = attributes.isNTPEnable() ? (byte) 1 : (byte) 0;
                            ntpData[6] = attributes.isDaylightSavingTimeEnable() ? (byte) 1 : (byte) 0;
                            String timezoneStr = attributes.getTimeZoneOffset();
                            if (timezoneStr != null) {
                                // Copies five bytes of the offset text into bytes 1 to 5, the same
                                // span getAttributes reads back with substring(1, 6).
                                System.arraycopy(timezoneStr.getBytes(), 0, ntpData, 1, 5);
                            }
                            command.setNTPDateTime(NTP_SETTINGS, ntpData);
                        } else {
                            String timezoneIndex = attributes.getTimeZoneOffset();
                            ntpData[0] = attributes.isNTPEnable() ? (byte) 1 : (byte) 0;
                            // Reverses the unsigned decimal produced by getAttributes. For
                            // example, the string "224" parses to 224 and is cast back to the byte
                            // 0xE0.
                            ntpData[1] = timezoneIndex != null ? (byte)Integer.parseInt(timezoneIndex) : ntpData[1];
                            ntpData[3] = attributes.isDaylightSavingTimeEnable() ? (byte) 1 : (byte) 0;
                            command.setNewNTPSettings(ntpData);
                        }
                        
                    }

                    if (!currentAttributes.getPrimaryNTPServer().equalsIgnoreCase(attributes.getPrimaryNTPServer())) {

                        String primaryServerStr = attributes.getPrimaryNTPServer();
                        // The array is one longer than the text, so a zero byte follows the name;
                        // a null name passes null to setNTPDateTime.
                        byte[] primaryData = primaryServerStr != null ? new byte[primaryServerStr.length() + 1] : null;
                        if (primaryServerStr != null) {
                            System.arraycopy(primaryServerStr.getBytes(), 0, primaryData, 0, primaryServerStr.length());
                        }
                        
                        command.setNTPDateTime(NTP_DNS_PRIMARY, primaryData);
                    }
                    
                    if (!currentAttributes.getSecondaryNTPServer().equalsIgnoreCase(attributes.getSecondaryNTPServer())) {

                        String secondaryServerStr = attributes.getSecondaryNTPServer();
                        byte[] secondaryData = secondaryServerStr != null ? new byte[secondaryServerStr.length() + 1] : null;
                        if (secondaryServerStr != null) {
                            System.arraycopy(secondaryServerStr.getBytes(), 0, secondaryData, 0, secondaryServerStr.length());
                        }
                        command.setNTPDateTime(NTP_DNS_SECONDARY, secondaryData);
                    }
                    
                    // Reached only when every needed write completed without an IPMIException.
                    result = true;
                } catch (IPMIException e) {
                    if (EvriVex_2.showException) {
                        e.printStackTrace();
                    }
                    result = false;
                }
            }
        }
        
        // Closed before verification, because isAttributesChanged opens its own session.
        if (controller != null) {
            controller.closeSession();
        }
        
        // The second status comes a second after the first, once the device has confirmed the
        // change.
        if (result && isAttributesChanged(attributes)) {
            listenser.updateStatus(5, null);
            
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            
            listenser.updateStatus(3, null);
        } else {           
            listenser.updateStatus(6, null);
        }
    }
    
    /**
     * Sends 4, waits a second, then applies the attributes through the helper with a one-second
     * floor and reports 3. No result is checked; only null attributes give 6.
     */
    private void setNTPSettingsWithRedfish(NTPConfigurationHelper.NTPAttributes attributes) {
        if(attributes != null) {
            listenser.updateStatus(4, null);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            Instant beginTimestamp = getTimerRecord();
            
            helper.setConfiguration(attributes);
            setTimerWaiting(beginTimestamp, 1000);
            listenser.updateStatus(3, null);
        } else {
            listenser.updateStatus(6, null);
        }
    }

    /**
     * Fills a fresh helper instance from the three raw blocks, and picks the byte layout with
     * isAutoDSTSupport. Returns null on an IPMIException, except for completion code -44 (0xD4 as
     * a signed byte), where it returns the instance flagged insufficient privilege with the fields
     * left unset. A null command yields the blank instance.
     */
    private NTPConfigurationHelper.NTPAttributes getAttributes(IPMIOEMWebSettingCommand command) {
        NTPConfigurationHelper.NTPAttributes attributes = helper.getConfigurationInstance();
        
        if(command != null) {
            try {
                byte[] ntpData = command.getNTPDateTime(NTP_SETTINGS);
                byte[] primaryData = command.getNTPDateTime(NTP_DNS_PRIMARY);
                byte[] secondaryData = command.getNTPDateTime(NTP_DNS_SECONDARY);
                
                boolean isLegacyFormat = !command.isAutoDSTSupport(ntpData);
                // Only this flag guards against a null or empty block; it reads false in that
                // case.
                boolean isNTPEnabled = ((ntpData != null) && (ntpData.length > 0)) ? (ntpData[0] == 1) : false;
                boolean isSavingsEnabled = isLegacyFormat ? (ntpData[6] == 1) : command.isNewNTPAutoDSTEnable(ntpData);                    
                // A legacy zone is characters 1 to 5 of the block decoded as text. Otherwise byte
                // 1 is masked to an unsigned value, so 0xFF becomes "255" rather than "-1".
                String timezone = isLegacyFormat ? new String(ntpData).substring(1, 6) : String.valueOf(ntpData[1]&0xff);
                String primaryServer = primaryData != null? new String(primaryData) : null;
                String secondaryServer = secondaryData != null? new String(secondaryData) : null;
                
                attributes.setTimeZoneOffset(timezone);
                attributes.setPrimaryNTPServer(primaryServer);
                attributes.setSecondaryNTPServer(secondaryServer);
                attributes.setDaylightSavingTimeEnable(isSavingsEnabled);
                attributes.setNTPEnable(isNTPEnabled);
                attributes.setLegacyFormat(isLegacyFormat);
                
            } catch(IPMIException e) {
                if (EvriVex_2.showException) {
                    e.printStackTrace();
                }
                // completion code 0xD4: insufficient privilege level
                if (e.getIPMIMessage().completionCode != -44) {
                    return null;
                } else {
                    attributes.setInsufficientPrivilege(true);
                }
            }
        }
        
        return attributes;
    }

    /**
     * Opens its own session and rereads the settings once per loop, sending status 4 with the
     * remaining count each time. Returns true on the first read that matches the request. Returns
     * false if a read fails, no session opens, the config is null, or the count runs out.
     */
    private boolean isAttributesChanged(NTPConfigurationHelper.NTPAttributes attributes) {
        int count = 120; // poll the BMC once a second until the new settings are applied
        boolean result = false;
        
        if (ipmiCfg == null) {
            return false;
        }
        
        IPMIOEMWebSettingCommand command = new IPMIOEMWebSettingCommand(null);   

        ISessionController controller = SessionControllerFactory.createSessionControllerWithRetry(ipmiCfg, command, 10);
        if(controller == null) {
            return false;
        }
        
        // The body runs with count from 120 down to 0, so there are at most 121 reads of roughly a
        // second each.
        do {
            listenser.updateStatus(4, count);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
                        
            NTPConfigurationHelper.NTPAttributes current = getAttributes(command);
            
            // A failed read stops polling at once with result still false, and the session is
            // still closed below.
            if(current == null) {
                break;
            }

            // When NTP is requested off, only the enable flag is compared, so unchanged zone or
            // server values don't block confirmation.
            if(attributes.isNTPEnable() && !current.getTimeZoneOffset().equalsIgnoreCase(attributes.getTimeZoneOffset())) {
                System.out.println("(" + count + ")Timezone: " + current.getTimeZoneOffset() + " is not changed to " + attributes.getTimeZoneOffset());
                
            } else if(attributes.isNTPEnable() && !current.getPrimaryNTPServer().equalsIgnoreCase(attributes.getPrimaryNTPServer())) {
                System.out.println("(" + count + ")PrimaryServer: " + current.getPrimaryNTPServer() + " is not changed to " + attributes.getPrimaryNTPServer());
                
            } else if(attributes.isNTPEnable() && !current.getSecondaryNTPServer().equalsIgnoreCase(attributes.getSecondaryNTPServer())) {
                System.out.println("(" + count + ")Secondary Server: " + current.getSecondaryNTPServer() + " is not changed to " + attributes.getSecondaryNTPServer());
                
            } else if(current.isNTPEnable() != attributes.isNTPEnable()) {
                System.out.println("(" + count + ")NTP status: " + current.isNTPEnable() + " is not changed to " + attributes.isNTPEnable());
                
            } else if(attributes.isNTPEnable() && current.isDaylightSavingTimeEnable() != attributes.isDaylightSavingTimeEnable()) {
                System.out.println("(" + count + ")DayLight saving status: " + current.isDaylightSavingTimeEnable() + " is not changed to " + attributes.isDaylightSavingTimeEnable());
                
            } else {
                result = true;
                break;
            }
            
        } while (count-- > 0 && result == false);
        
        if(controller != null) {
            controller.closeSession();
        }
        return result;
    }
    
    /**
     * Start mark for setTimerWaiting.
     */
    private Instant getTimerRecord() {
        return Instant.now();
    }
    
    /**
     * Sleeps the remainder so that at least expectedWaitingTime passes from the start mark. For
     * example, 300 ms elapsed against 1000 sleeps 700 ms, and 1200 ms elapsed sleeps nothing. An
     * interrupt is printed and the method returns early.
     */
    private void setTimerWaiting(Instant beginTimeStamp, long expectedWaitingTime) {
        Instant endTimeStamp = Instant.now();
        long timeElapsed = Duration.between(beginTimeStamp, endTimeStamp).toMillis();
        
        if(timeElapsed < expectedWaitingTime) {
            try {
                Thread.sleep(expectedWaitingTime - timeElapsed);
                
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
    }
}
