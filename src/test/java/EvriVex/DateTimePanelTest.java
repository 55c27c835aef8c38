/*
 * Runs the Date and Time jobs through a real EvriVex_2 window against the BMC class, which BMC.at
 * reaches by the same address string the config uses; every test uses its own address. open
 * records every status-label text and every change to Save's enabled flag in messages, and waitFor
 * polls that list. Widget work goes through onEdt on the event thread, and private fields are read
 * by reflection with get. Setting the bmc.layout property to legacy gives the legacy zone list,
 * and the property is cleared after each test.
 */
package EvriVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.IPMIOEMWebSettingCommand;
import com.supermicro.redfish.text.NTPConfigurationHelper;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import standin.BMC;

/**
 * The Date and Time jobs, run through the main window as main() builds it, against the BMC
 * stand-in; each test reaches a BMC of its own.
 */
public class DateTimePanelTest {

    private EvriVex_2 window;
    private DateTimePanel panel;
    /**
     * The list is synchronized because property listeners add to it on the event thread while the
     * test thread reads it.
     */
    private List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @After
    public void close() throws Exception {
        // Clearing the property keeps the legacy layout from leaking into the next test.
        System.clearProperty("bmc.layout");
        onEdt(() -> {
            if (window != null) {
                window.dispose();
            }
        });
    }

    @Test
    public void loadShowsTheBMCSettings() throws Exception {
        open("load");
        // The expected form is year/month/day and hours:minutes:seconds, followed by a
        // three-letter capitalised word.
        assertTrue(get(panel, "currentDateTimeTextField", JTextField.class).getText()
                .matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d [A-Z][a-z]{2}"));
        assertFalse(get(panel, "ntpStatusToggleSwitch", ToggleSwitch.class).isActivated());
        assertEquals("UTC", get(panel, "timeZoneWComboBox", WideComboBox.class).getSelectedItem().toString());
        assertEquals("Auto Daylight Savings Time", get(panel, "dateTimeSavingStatusLabel", JLabel.class).getText());
    }

    @Test
    public void saveInTheNewLayout() throws Exception {
        open("save-new");
        WideComboBox<?> timeZone = get(panel, "timeZoneWComboBox", WideComboBox.class);
        ToggleSwitch daylight = get(panel, "daylightSavingStatusToggleSwitch", ToggleSwitch.class);
        ArrayList<String> zones = IPMIOEMWebSettingCommand.getNewNTPTimeZoneArrayList();
        onEdt(() -> {
            // Turning NTP on must enable both the zone list and the server field before any zone
            // can be chosen.
            click(get(panel, "ntpStatusToggleSwitch", ToggleSwitch.class));
            assertTrue(timeZone.isEnabled() && get(panel, "primaryServerTextField", JTextField.class).isEnabled());
            timeZone.setSelectedIndex(zones.indexOf("Europe/London"));
            click(daylight);
            // A zone without daylight saving disables and clears the switch.
            timeZone.setSelectedIndex(zones.indexOf("Asia/Tokyo"));
            assertFalse(daylight.isEnabled() || daylight.isActivated());
            timeZone.setSelectedIndex(zones.indexOf("Europe/London"));
            click(daylight);
        });
        save("pool.ntp.org", "192.0.2.10");
        // The saved values are read back from the BMC itself, not from the panel.
        byte[] settings = BMC.at("save-new").request(4, BMC.GET_NTP, (byte) 0);
        // The test expects byte 1 to be 1, byte 2 to be the zone's list position plus one, and
        // byte 4 to be 1.
        assertEquals(1, settings[1]);
        assertEquals(zones.indexOf("Europe/London") + 1, settings[2]);
        assertEquals(1, settings[4]);
        // These checks run after the reload that follows the save, so the panel shows the saved
        // zone and daylight state again.
        assertEquals("Europe/London", timeZone.getSelectedItem().toString());
        assertTrue(daylight.isActivated());
    }

    @Test
    public void saveInTheLegacyLayout() throws Exception {
        System.setProperty("bmc.layout", "legacy");
        open("save-legacy");
        WideComboBox<?> timeZone = get(panel, "timeZoneWComboBox", WideComboBox.class);
        // The legacy list is shown as UTC offsets running from UTC-12:00 to UTC+14:00.
        assertEquals("UTC-12:00", timeZone.getItemAt(0).toString());
        assertEquals("UTC+14:00", timeZone.getItemAt(timeZone.getItemCount() - 1).toString());
        onEdt(() -> {
            click(get(panel, "ntpStatusToggleSwitch", ToggleSwitch.class));
            // The legacy zone list holds offsets such as "+0800", and the combo box shows that
            // entry as UTC+08:00, as the last assertion checks.
            timeZone.setSelectedIndex(IPMIOEMWebSettingCommand.getNTPTimeZoneList().indexOf("+0800"));
            click(get(panel, "daylightSavingStatusToggleSwitch", ToggleSwitch.class));
        });
        save("2001:db8::1", "time.example.org");
        assertEquals("\0\1+0800\1", new String(BMC.at("save-legacy").request(4, BMC.GET_NTP, (byte) 0)));
        // The secondary server's text is read from byte 1 onward, 16 characters long.
        assertEquals("time.example.org", new String(BMC.at("save-legacy").request(4, BMC.GET_NTP, (byte) 2), 1, 16));
        assertEquals("UTC+08:00", timeZone.getSelectedItem().toString());
    }

    @Test
    public void saveWithoutServersClearsThem() throws Exception {
        BMC bmc = BMC.at("no-servers");
        // Each server slot is first given a one-letter value, so the later one-byte replies show
        // the slots were cleared.
        bmc.request(4, BMC.SET_NTP, (byte) 1, (byte) 'a', (byte) 0);
        bmc.request(4, BMC.SET_NTP, (byte) 2, (byte) 'b', (byte) 0);
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        // The control is driven directly, with no window, and its callback records every status it
        // reports.
        IPMIDateTimeControl control = new IPMIDateTimeControl((status, obj) -> statuses.add(status));
        control.setConfig(new IPMIInterfaceConfig("no-servers", "ADMIN", "ADMIN", 4));
        NTPConfigurationHelper.NTPAttributes attributes = control.getConfigurationHelper().getConfigurationInstance();
        // The attributes come from a fresh configuration instance with no servers set, and the
        // zone offset is taken from the BMC's current byte 2.
        attributes.setTimeZoneOffset(String.valueOf(bmc.request(4, BMC.GET_NTP, (byte) 0)[2]));
        control.setNTPSettings(attributes);
        // Polls for up to 100 × 100 ms, that is 10 seconds, until status 3 appears.
        for (int i = 0; i < 100 && !statuses.contains(3); i++) {
            Thread.sleep(100);
        }
        assertTrue(statuses.toString(), statuses.contains(3));
        assertEquals(1, bmc.request(4, BMC.GET_NTP, (byte) 1).length);
        assertEquals(1, bmc.request(4, BMC.GET_NTP, (byte) 2).length);
    }

    @Test
    public void legacyReloadsKeepEachTimeZoneOnce() throws Exception {
        System.setProperty("bmc.layout", "legacy");
        open("reload-legacy");
        // Three refreshes run in turn; each waits for Save to be enabled again after its own
        // starting index, which marks the end of that load.
        for (int i = 0; i < 3; i++) {
            int before = messages.size();
            onEdt(() -> get(window, "refreshButton", JButton.class).doClick());
            waitFor("Save enabled: true", before);
        }
        // The count must equal the list size, so reloading does not append the zones again.
        assertEquals(IPMIOEMWebSettingCommand.getNTPTimeZoneList().size(),
                get(panel, "timeZoneWComboBox", WideComboBox.class).getItemCount());
    }

    @Test
    public void illegalServerBlocksSave() throws Exception {
        open("illegal-server");
        JTextField primary = get(panel, "primaryServerTextField", JTextField.class);
        ErrorStatusTextField message = get(panel, "primaryNTPStatusLabel", ErrorStatusTextField.class);
        onEdt(() -> {
            click(get(panel, "ntpStatusToggleSwitch", ToggleSwitch.class));
            primary.setText("bad..name");
            // Calling focusLost directly runs the panel's check without moving real focus.
            for (FocusListener listener : primary.getFocusListeners()) {
                listener.focusLost(new FocusEvent(primary, FocusEvent.FOCUS_LOST));
            }
        });
        // An empty task returns only after the events queued by the focus listener have run.
        onEdt(() -> { });
        assertTrue(message.isVisible());
        assertEquals("It is illegal IPv4/IPv6 address or domain name!", message.getText().trim());

        // Save runs on its own thread because the modal message dialog it raises would otherwise
        // block the test, which finds the dialog among the showing windows.
        Thread save = new Thread(() -> panel.save());
        save.start();
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window shown : Window.getWindows()) {
                if (shown instanceof JDialog && shown.isShowing()) {
                    dialog = (JDialog) shown;
                }
            }
        }
        // The dialog's first content component is expected to be the JOptionPane that carries the
        // message.
        assertEquals("Invalid NTP server setting", ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
        dialog.dispose();
        save.join(5000);
        // The extra wait gives a save that was wrongly sent time to show its popup.
        Thread.sleep(500);
        // A save that is sent shows the Saving popup at once.
        assertFalse(get(panel, "popupWindow", Window.class).isVisible());
    }

    @Test
    public void noPrivilegeDisablesThePanel() throws Exception {
        // Privilege level 2 is below the administrator level 4, and the first load must report
        // that it lacks the privilege.
        open(new IPMIInterfaceConfig("no-privilege", "ADMIN", "ADMIN", 2), "Insufficient privilege to get NTP information");
        onEdt(() -> { });
        assertFalse(get(window, "saveButton", JButton.class).isEnabled());
        assertFalse(get(panel, "ntpStatusToggleSwitch", ToggleSwitch.class).isEnabled());
        assertFalse(get(panel, "timeZoneWComboBox", WideComboBox.class).isEnabled());
    }

    @Test
    public void failedSessionFailsLoadAndSave() throws Exception {
        // With the wrong password the load fails, and a later Save must fail as well.
        open(new IPMIInterfaceConfig("failed-session", "ADMIN", "wrong", 4), "Get NTP settings failed");
        onEdt(() -> get(window, "saveButton", JButton.class).doClick());
        waitFor("Set NTP settings failed", 0);
    }

    @Test
    public void autoRefreshReloadsUntilSwitchedOff() throws Exception {
        open("auto-refresh");
        ToggleSwitch autoRefresh = get(panel, "autoRefreshStatusToggleSwitch", ToggleSwitch.class);
        int before = messages.size();
        onEdt(() -> click(autoRefresh));
        // In 7 seconds with auto refresh on, exactly two loads must lock the toolbar.
        Thread.sleep(7000);
        // Each load locks the toolbar.
        assertEquals(2, Collections.frequency(messages.subList(before, messages.size()), "Save enabled: false"));
        onEdt(() -> click(autoRefresh));
        int changes = messages.size();
        // After the switch is turned off, 5.5 seconds must pass with no new messages.
        Thread.sleep(5500);
        assertEquals(changes, messages.size());
    }

    @Test
    public void headerClickHidesAndShowsTheBody() throws Exception {
        open("header");
        Component body = get(panel, "bodyPanel", Component.class);
        // headerLabel is declared in ExpandableComponent and is found by get walking up the
        // superclasses.
        Component header = get(panel, "headerLabel", Component.class);
        onEdt(() -> click(header));
        assertFalse(body.isVisible());
        onEdt(() -> click(header));
        assertTrue(body.isVisible());
    }

    /**
     * Opens the window as administrator on the BMC at this address and waits for its first load.
     */
    private void open(String address) throws Exception {
        open(new IPMIInterfaceConfig(address, "ADMIN", "ADMIN", 4), "Get NTP settings done");
    }

    /**
     * Opens the window, loads, and waits until the status bar shows this message.
     */
    private void open(IPMIInterfaceConfig config, String message) throws Exception {
        // The window is built on the event thread, as main builds it.
        onEdt(() -> window = new EvriVex_2(config));
        panel = get(window, "dateTimePanel", DateTimePanel.class);
        get(window, "statusLabel", JLabel.class).addPropertyChangeListener("text",
                (e) -> messages.add((String) e.getNewValue()));
        get(window, "saveButton", JButton.class).addPropertyChangeListener("enabled",
                (e) -> messages.add("Save enabled: " + e.getNewValue()));
        // The listeners are attached before this refresh, so the first load's messages are
        // captured; refresh is called from the test thread.
        panel.refresh();
        waitFor(message, 0);
    }

    /**
     * Types the servers, presses Save and waits for the save and the reload after it.
     */
    private void save(String primary, String secondary) throws Exception {
        // Typing both servers and clicking Save happen in one event-thread task.
        onEdt(() -> {
            get(panel, "primaryServerTextField", JTextField.class).setText(primary);
            get(panel, "secondaryServerTextField", JTextField.class).setText(secondary);
            get(window, "saveButton", JButton.class).doClick();
        });
        waitFor("Set NTP settings done", 0);
        // The search for the reload starts at the save's done message, so the "Get NTP settings
        // done" left by open is not counted.
        waitFor("Get NTP settings done", messages.indexOf("Set NTP settings done"));
        // Waits for the updates still queued after the reload before the test asserts.
        onEdt(() -> { });
    }

    /**
     * Waits until the status bar or the Save button has shown this message after the first
     * `after` messages.
     */
    private void waitFor(String message, int after) throws Exception {
        // Gives up after 200 × 100 ms, that is 20 seconds, and the error lists every message seen.
        for (int i = 0; i < 200; i++) {
            // A subList of a synchronized list is not guarded by itself, so the scan holds the
            // list's lock.
            synchronized (messages) {
                if (messages.size() > after && messages.subList(after, messages.size()).contains(message)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no \"" + message + "\" in " + messages);
    }

    private static void click(Component component) {
        // A single MOUSE_CLICKED at (5, 5) is sent straight to the component's listeners, which is
        // what the switches and the header react to.
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    private interface EdtTask {
        void run() throws Exception;
    }

    private static void onEdt(EdtTask task) throws Exception {
        // The array carries a failure out of the lambda; catching Throwable also brings assertion
        // errors raised on the event thread back to the test thread.
        Throwable[] failure = {null};
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static <T> T get(Object owner, String name, Class<T> type) throws Exception {
        // getDeclaredField sees only a class's own fields, so the search climbs superclasses until
        // the field is found or none remain.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // type.cast throws ClassCastException when the field holds a different type.
                return type.cast(field.get(owner));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
