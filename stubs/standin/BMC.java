package standin;

import com.supermicro.ipmi.IPMIOEMWebSettingCommand;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the BMC, a device that is not rebuilt here: a plain in-memory BMC, one for each
 * address, that the IPMI replacement in com.supermicro.ipmi talks to. It offers no Redfish. Its
 * one account is set by -Dbmc.user and -Dbmc.password (ADMIN and ADMIN by default) and its NTP
 * settings layout by -Dbmc.layout=legacy or new (the default), read when an address is first
 * reached. It starts with NTP off, time zone UTC, no servers and daylight saving off, and
 * changes only through what is written to it. A reply is a completion code, then its data.
 */
public class BMC {

    public static final int GET_NTP = 1, SET_NTP = 2, SET_NEW_NTP = 3, GET_SEL_TIME = 4;

    private static final Map<String, BMC> devices = new HashMap<>();

    private final String user = System.getProperty("bmc.user", "ADMIN");
    private final String password = System.getProperty("bmc.password", "ADMIN");
    private final boolean isLegacyLayout = "legacy".equals(System.getProperty("bmc.layout"));
    // Legacy block: NTP enable, the time zone as "+HHMM", daylight saving. New block: NTP
    // enable, time zone index + 1, auto daylight saving supported (1), auto daylight saving.
    private byte[] settings;
    private final String[] servers = {"", ""};

    private BMC() {
        settings = isLegacyLayout ? new byte[] {0, '+', '0', '0', '0', '0', 0}
                : new byte[] {0, (byte) (IPMIOEMWebSettingCommand.getNewNTPTimeZoneArrayList().indexOf("UTC") + 1), 1, 0};
    }

    public static synchronized BMC at(String address) {
        return devices.computeIfAbsent(address, (key) -> new BMC());
    }

    public boolean openSession(String user, String password, int privilege) {
        return this.user.equals(user) && this.password.equals(password) && privilege >= 1 && privilege <= 4;
    }

    public synchronized byte[] request(int privilege, int command, byte... data) {
        if (command == GET_SEL_TIME) {
            long seconds = Instant.now().getEpochSecond();
            return new byte[] {0, (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
        }
        if (privilege < 4) {
            return new byte[] {(byte) 0xD4};
        }
        if (command == SET_NEW_NTP) {
            if (isLegacyLayout || data.length != 4) {
                return new byte[] {(byte) (isLegacyLayout ? 0xC1 : 0xC7)};
            }
            if ((data[1] & 0xff) < 1 || (data[1] & 0xff) > IPMIOEMWebSettingCommand.getNewNTPTimeZoneArrayList().size()) {
                return new byte[] {(byte) 0xCC};
            }
            settings = data.clone();
            return new byte[] {0};
        }
        int selector = data[0];
        if (selector < 0 || selector > 2) {
            return new byte[] {(byte) 0xCC};
        }
        if (command == GET_NTP) {
            byte[] value = selector == 0 ? settings : servers[selector - 1].getBytes();
            byte[] reply = new byte[value.length + 1];
            System.arraycopy(value, 0, reply, 1, value.length);
            return reply;
        }
        byte[] value = Arrays.copyOfRange(data, 1, data.length);
        if (selector == 0) {
            if (!isLegacyLayout || value.length != 7) {
                return new byte[] {(byte) (isLegacyLayout ? 0xC7 : 0xC1)};
            }
            if (!IPMIOEMWebSettingCommand.getNTPTimeZoneList().contains(new String(value, 1, 5))) {
                return new byte[] {(byte) 0xCC};
            }
            settings = value;
        } else {
            // A server name is stored up to its ending zero byte.
            int end = 0;
            while (end < value.length && value[end] != 0) {
                end++;
            }
            servers[selector - 1] = new String(value, 0, end);
        }
        return new byte[] {0};
    }
}
