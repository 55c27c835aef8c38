/*
 * Builds a Swing form for reading and editing NTP time settings: an enable switch, a time zone
 * list, primary and secondary servers, a read-only date and time, daylight saving, and auto
 * refresh. The panel hands reads and writes to an IPMIDateTimeControl created with this panel, and
 * that controller reports back through updateStatus(status, obj), which locks or unlocks the form,
 * fills it, shows the save popup, and starts or stops polling. A java.util.Timer polls every 5000
 * ms while auto refresh is on, and the synchronized timer methods keep at most one timer alive.
 * setLayoutSettings and setTabListener must be called before any status arrives, because
 * bottomMessage and comboTabListener are used without null checks.
 */
package EvriVex;

import EvriVex.blade.SWindow;

import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.IPMIOEMWebSettingCommand;
import com.supermicro.redfish.text.NTPConfigurationHelper;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DateTimePanel extends ExpandableComponent implements DateTimeInterface {

    private JPanel bodyPanel = new JPanel();
    private JPanel parantPanel = null;
    private JPanel ntpStatusRowPanel = new JPanel();
    private JPanel timeZoneRowPanel = new JPanel();
    private JPanel primaryServerRowPanel = new JPanel();
    private JPanel secondaryServerRowPanel = new JPanel();
    private JPanel currentDateTimeRowPanel = new JPanel();
    private JPanel dateTimeSavingStatusRowPanel = new JPanel();
    private JPanel autoRefreshRowPanel = new JPanel();

    private JLabel ntpStatusLabel = new JLabel();
    private JLabel timeZoneLabel = new JLabel();
    private JLabel primaryServerLabel = new JLabel();
    private JLabel secondaryServerLabel = new JLabel();
    private JLabel currentDateTimeLabel = new JLabel();
    private JLabel dateTimeSavingStatusLabel = new JLabel();
    private JLabel autoRefreshStatusLabel = new JLabel();

    private ToggleSwitch ntpStatusToggleSwitch = new ToggleSwitch();
    private ToggleSwitch daylightSavingStatusToggleSwitch = new ToggleSwitch();
    private ToggleSwitch autoRefreshStatusToggleSwitch = new ToggleSwitch();

    private WideComboBox<WideComboBoxItem<String>> timeZoneWComboBox = new WideComboBox<>();
    private RoundTextField primaryServerTextField = new RoundTextField();
    private RoundTextField secondaryServerTextField = new RoundTextField();
    private RoundTextField currentDateTimeTextField = new RoundTextField();
    
    /**
     * Read-only fields beside each server box that show the validation message; save is refused
     * while either of them reports visible.
     */
    private ErrorStatusTextField primaryNTPStatusLabel = new ErrorStatusTextField();
    private ErrorStatusTextField secondaryNTPStatusLabel = new ErrorStatusTextField();

    /**
     * Holds the time zone entries, the per-zone auto daylight saving support list, and the zone
     * and daylight state last read from the device.
     */
    private NTPTimeZoneItems timeZoneItems = new NTPTimeZoneItems();

    /**
     * Non-null only while polling; it is created by startTimer and cleared by stopTimer, so its
     * null state is the single record of whether polling runs.
     */
    private Timer pollingTimer;
    /**
     * Modal-style message window shown while a save is in progress and hidden again when status 3,
     * 7 or a failure status arrives.
     */
    private SWindow popupWindow;
    /**
     * Receives toolbar state codes; it must be set before the first lock, unlock or
     * privilege-denied status.
     */
    private ComboTabListener comboTabListener = null;
    /**
     * Created with this panel as its callback target, so every result of getNTPSettings or
     * setNTPSettings comes back through updateStatus.
     */
    private IPMIDateTimeControl controller = null;
    /**
     * Status line for the text "Get/Set NTP settings done/failed"; it stays null until
     * setLayoutSettings is called, and updateStatus dereferences it.
     */
    private JLabel bottomMessage = null;

    /**
     * Builds the controller first, then fills the time zone list, texts, sizes, layout and
     * listeners in that order; listeners come last so setup does not trigger them.
     */
    public DateTimePanel(JPanel parant) {
        controller = new IPMIDateTimeControl(this);
        parantPanel = parant;
        setComponetsMisc();
        setComponentsText();
        setComponentsSize();
        setComponentsLayout();
        setComponentsListenser();
    }
    
    public void setLayoutSettings(JLabel bottomMessage) {
        this.bottomMessage = bottomMessage;
    }

    public void setIPMIConfig(IPMIInterfaceConfig config) {
        controller.setConfig(config);
    }

    public void setTabListener(ComboTabListener listener) {
        this.comboTabListener = listener;
    }

    /**
     * Schedules PollingTask after delay ms and then every 5000 ms; if a timer already exists the
     * call does nothing, so the repeated startTimer(5000) on each successful poll does not stack
     * timers.
     */
    synchronized public void startTimer(long delay) {
        if (pollingTimer == null) {
            pollingTimer = new Timer();
            pollingTimer.schedule(new PollingTask(), delay, 5000);
        }
    }

    /**
     * Cancels the timer and drops it so that the next startTimer can create a fresh one, since a
     * cancelled java.util.Timer cannot be rescheduled.
     */
    synchronized public void stopTimer() {
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
        }
    }

    /**
     * Asks the controller for the current settings; the answer arrives later as a status update
     * rather than as a return value.
     */
    private void reload() {
        controller.getNTPSettings();
    }

    /**
     * Stops polling before the manual read so only one read is in flight; a successful read
     * (status 0) restarts polling with a 5000 ms delay if auto refresh is still on.
     */
    synchronized public void refresh() {
        if (autoRefreshStatusToggleSwitch.isActivated()) {
            stopTimer();
        }

        reload();
    }

    /**
     * Polling is stopped first so a poll cannot overwrite the form while it is being saved;
     * nothing is sent when either server field is flagged invalid.
     */
    synchronized public void save() {
        if (autoRefreshStatusToggleSwitch.isActivated()) {
            stopTimer();
        }
        
        if(isConfigurationValid()) {
            controller.setNTPSettings(snapshot());
        }
    }

    /**
     * Only stops polling; the form's contents and lock state are left as they are.
     */
    synchronized public void stop() {
        if (autoRefreshStatusToggleSwitch.isActivated()) {
            stopTimer();
        }
    }

    @Override
    public void setExpanded(boolean isExpanded) {
        super.setExpanded(isExpanded);
    }

    @Override
    protected void setComponetLocked(boolean isLocked) {
        SwingUtilities.invokeLater(
            () -> {
                if (isLocked) {
                    comboTabListener.toolbarStatus(1);
                    comboTabListener.toolbarStatus(2);
                } else {
                    comboTabListener.toolbarStatus(0);
                }
                
                ntpStatusToggleSwitch.setEnabled(!isLocked);
                autoRefreshStatusToggleSwitch.setEnabled(!isLocked);
                setOptionsEnable(!isLocked && ntpStatusToggleSwitch.isActivated());

                setCursor(new Cursor(isLocked ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
                parantPanel.setCursor(new Cursor(isLocked ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        );
    }
    
    /**
     * Leaves the form fully disabled with a normal cursor, unlike a lock, which shows a wait
     * cursor; the toolbar gets code 0 and then the codes 3, 4, 1.
     */
    private void setWholePanelDisable() {
        comboTabListener.toolbarStatus(0);
        comboTabListener.toolbarStatus(3, 4, 1);
        ntpStatusToggleSwitch.setEnabled(false);
        autoRefreshStatusToggleSwitch.setEnabled(false);
        setOptionsEnable(false);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        parantPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    /**
     * Fills the time zone combo from whatever timeZoneItems holds at construction; update adds the
     * device's list on the first successful read.
     */
    private void setComponetsMisc() {
        timeZoneItems.getItems().forEach((e) -> {
                timeZoneWComboBox.addItem(new WideComboBoxItem<>(timeZoneItems.getDispalyFormat(e)));
            }
        );
        
        primaryNTPStatusLabel.setEditable(false);
        secondaryNTPStatusLabel.setEditable(false);
        // Both status fields use a light grey for their hidden colour, so they blend into the row
        // when no message is shown.
        primaryNTPStatusLabel.setHidColor(new Color(240, 240, 240));
        secondaryNTPStatusLabel.setHidColor(new Color(240, 240, 240));
        
        // Server fields start marked valid so they show no error before the first check.
        primaryServerTextField.setValid(true);
        secondaryServerTextField.setValid(true);
        
        // The current date and time is display only; it is filled from the device on each read and
        // is never sent back by snapshot.
        currentDateTimeTextField.setEditable(false);
        currentDateTimeTextField.setEnabled(false);
        currentDateTimeTextField.setValid(true);
        
        // The popup is owned by the application's main window instance.
        popupWindow = new SWindow(EvriVex_2.getInstance());
    }
    
    private void setComponentsText() {
        super.setHeaderText("Date and Time");

        ntpStatusLabel.setText("NTP Enable");
        timeZoneLabel.setText("Time Zone");
        primaryServerLabel.setText("Primary NTP Server");
        secondaryServerLabel.setText("Secondary NTP Server");
        currentDateTimeLabel.setText("Date and Time");
        dateTimeSavingStatusLabel.setText("Daylight Savings Time");
        autoRefreshStatusLabel.setText("Auto Refresh");
        
        primaryNTPStatusLabel.setTextField("");
        secondaryNTPStatusLabel.setTextField("");
    }

    /**
     * Toggle switches are fixed at 57x20 pixels; rows may stretch sideways but not above 60 pixels
     * in height.
     */
    private void setComponentsSize() {
        ntpStatusToggleSwitch.setMinimumSize(new Dimension(57, 20));
        ntpStatusToggleSwitch.setMaximumSize(new Dimension(57, 20));
        ntpStatusToggleSwitch.setPreferredSize(new Dimension(57, 20));

        daylightSavingStatusToggleSwitch.setMinimumSize(new Dimension(57, 20));
        daylightSavingStatusToggleSwitch.setMaximumSize(new Dimension(57, 20));
        daylightSavingStatusToggleSwitch.setPreferredSize(new Dimension(57, 20));

        autoRefreshStatusToggleSwitch.setMinimumSize(new Dimension(57, 20));
        autoRefreshStatusToggleSwitch.setMaximumSize(new Dimension(57, 20));
        autoRefreshStatusToggleSwitch.setPreferredSize(new Dimension(57, 20));

        int maxPanelW = Integer.MAX_VALUE, maxPanelH = 60;
        ntpStatusRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
        timeZoneRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
        primaryServerRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
        secondaryServerRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
        currentDateTimeRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
        dateTimeSavingStatusRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
        autoRefreshRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));

        // Labels get equal min, preferred and max sizes (200x30), so every row's control starts at
        // the same x position.
        int maxLabelW = 200, maxLabelH = 30;
        ntpStatusLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
        timeZoneLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
        primaryServerLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
        secondaryServerLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
        currentDateTimeLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
        dateTimeSavingStatusLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
        autoRefreshStatusLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
        ntpStatusLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
        timeZoneLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
        primaryServerLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
        secondaryServerLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
        currentDateTimeLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
        dateTimeSavingStatusLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
        autoRefreshStatusLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
        ntpStatusLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
        timeZoneLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
        primaryServerLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
        secondaryServerLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
        currentDateTimeLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
        dateTimeSavingStatusLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
        autoRefreshStatusLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));

        // Inputs are at least 150 pixels wide and grow sideways to fill the row, but stay 20
        // pixels high.
        int textFieldMinW = 150, textFieldMinH = 20;
        timeZoneWComboBox.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
        primaryServerTextField.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
        secondaryServerTextField.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
        currentDateTimeTextField.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
        timeZoneWComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));
        primaryServerTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));
        secondaryServerTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));
        currentDateTimeTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));
        
        // Error fields are fixed at 260x20 so the server boxes keep their width whether or not a
        // message shows.
        int errorLabelMinW = 260;
        primaryNTPStatusLabel.setMinimumSize(new Dimension(errorLabelMinW, textFieldMinH));
        primaryNTPStatusLabel.setMaximumSize(new Dimension(errorLabelMinW, textFieldMinH));
        primaryNTPStatusLabel.setPreferredSize(new Dimension(errorLabelMinW, textFieldMinH));
        secondaryNTPStatusLabel.setMinimumSize(new Dimension(errorLabelMinW, textFieldMinH));
        secondaryNTPStatusLabel.setMaximumSize(new Dimension(errorLabelMinW, textFieldMinH));
        secondaryNTPStatusLabel.setPreferredSize(new Dimension(errorLabelMinW, textFieldMinH));
    }

    /**
     * Stacks seven rows top to bottom with 5 pixel gaps; the closing vertical glue takes up extra
     * height so the rows stay packed at the top.
     */
    private void setComponentsLayout() {
        int verticalStrut = 5;
        
        bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
        bodyPanel.add(ntpStatusRowPanel);
        bodyPanel.add(Box.createVerticalStrut(verticalStrut));
        bodyPanel.add(timeZoneRowPanel);
        bodyPanel.add(Box.createVerticalStrut(verticalStrut));
        bodyPanel.add(primaryServerRowPanel);
        bodyPanel.add(Box.createVerticalStrut(verticalStrut));
        bodyPanel.add(secondaryServerRowPanel);
        bodyPanel.add(Box.createVerticalStrut(verticalStrut));
        bodyPanel.add(currentDateTimeRowPanel);
        bodyPanel.add(Box.createVerticalStrut(verticalStrut));
        bodyPanel.add(dateTimeSavingStatusRowPanel);
        bodyPanel.add(Box.createVerticalStrut(verticalStrut));
        bodyPanel.add(autoRefreshRowPanel);
        bodyPanel.add(Box.createVerticalGlue());
        super.setBodyComponet(bodyPanel, 260);

        ntpStatusRowPanel.setLayout(new BoxLayout(ntpStatusRowPanel, BoxLayout.X_AXIS));
        timeZoneRowPanel.setLayout(new BoxLayout(timeZoneRowPanel, BoxLayout.X_AXIS));
        primaryServerRowPanel.setLayout(new BoxLayout(primaryServerRowPanel, BoxLayout.X_AXIS));
        secondaryServerRowPanel.setLayout(new BoxLayout(secondaryServerRowPanel, BoxLayout.X_AXIS));
        currentDateTimeRowPanel.setLayout(new BoxLayout(currentDateTimeRowPanel, BoxLayout.X_AXIS));
        dateTimeSavingStatusRowPanel.setLayout(new BoxLayout(dateTimeSavingStatusRowPanel, BoxLayout.X_AXIS));
        autoRefreshRowPanel.setLayout(new BoxLayout(autoRefreshRowPanel, BoxLayout.X_AXIS));

        // Each row reads left margin 40, label, gap 40, control, then for server rows a 10 pixel
        // gap and the error field, and a right margin 40; the time zone row keeps the 10 pixel gap
        // with no error field, giving it a 50 pixel right margin.
        int leftPadding = 40, midPadding = 40, rightPadding = 40, errorLabelPadding = 10 ;
        
        ntpStatusRowPanel.add(Box.createHorizontalStrut(leftPadding));
        ntpStatusRowPanel.add(ntpStatusLabel);
        ntpStatusRowPanel.add(Box.createHorizontalStrut(midPadding));
        ntpStatusRowPanel.add(ntpStatusToggleSwitch);
        ntpStatusRowPanel.add(Box.createHorizontalStrut(rightPadding));
        timeZoneRowPanel.add(Box.createHorizontalStrut(leftPadding));
        timeZoneRowPanel.add(timeZoneLabel);
        timeZoneRowPanel.add(Box.createHorizontalStrut(midPadding));
        timeZoneRowPanel.add(timeZoneWComboBox);
        timeZoneRowPanel.add(Box.createHorizontalStrut(errorLabelPadding));
        timeZoneRowPanel.add(Box.createHorizontalStrut(rightPadding));
        primaryServerRowPanel.add(Box.createHorizontalStrut(leftPadding));
        primaryServerRowPanel.add(primaryServerLabel);
        primaryServerRowPanel.add(Box.createHorizontalStrut(midPadding));
        primaryServerRowPanel.add(primaryServerTextField);
        primaryServerRowPanel.add(Box.createHorizontalStrut(errorLabelPadding));
        primaryServerRowPanel.add(primaryNTPStatusLabel);
        primaryServerRowPanel.add(Box.createHorizontalStrut(rightPadding));
        secondaryServerRowPanel.add(Box.createHorizontalStrut(leftPadding));
        secondaryServerRowPanel.add(secondaryServerLabel);
        secondaryServerRowPanel.add(Box.createHorizontalStrut(midPadding));
        secondaryServerRowPanel.add(secondaryServerTextField);
        secondaryServerRowPanel.add(Box.createHorizontalStrut(errorLabelPadding));
        secondaryServerRowPanel.add(secondaryNTPStatusLabel);
        secondaryServerRowPanel.add(Box.createHorizontalStrut(rightPadding));
        currentDateTimeRowPanel.add(Box.createHorizontalStrut(leftPadding));
        currentDateTimeRowPanel.add(currentDateTimeLabel);
        currentDateTimeRowPanel.add(Box.createHorizontalStrut(midPadding));
        currentDateTimeRowPanel.add(currentDateTimeTextField);
        currentDateTimeRowPanel.add(Box.createHorizontalStrut(rightPadding));
        dateTimeSavingStatusRowPanel.add(Box.createHorizontalStrut(leftPadding));
        dateTimeSavingStatusRowPanel.add(dateTimeSavingStatusLabel);
        dateTimeSavingStatusRowPanel.add(Box.createHorizontalStrut(midPadding));
        dateTimeSavingStatusRowPanel.add(daylightSavingStatusToggleSwitch);
        dateTimeSavingStatusRowPanel.add(Box.createHorizontalStrut(rightPadding));
        autoRefreshRowPanel.add(Box.createHorizontalStrut(leftPadding));
        autoRefreshRowPanel.add(autoRefreshStatusLabel);
        autoRefreshRowPanel.add(Box.createHorizontalStrut(midPadding));
        autoRefreshRowPanel.add(autoRefreshStatusToggleSwitch);
        autoRefreshRowPanel.add(Box.createHorizontalStrut(rightPadding));
    }

    private void setComponentsListenser() {
        // Turning NTP on or off enables or disables the time zone, server and daylight saving
        // inputs.
        ntpStatusToggleSwitch.addActionListenser((e) -> setOptionsEnable(e) );
        // Any change first stops polling; switching on restarts it with zero delay, so a fresh
        // read happens at once.
        autoRefreshStatusToggleSwitch.addActionListenser((isActivated) -> {
            stopTimer();
            if (isActivated) {
                startTimer(0);
            }
        });

        // Servers are checked when a field loses focus, not on each key press.
        FocusListener textFieldFocusListener = new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                eventHandler(e);
            }

            @Override
            public void focusGained(FocusEvent e) {
                
            }

        };

        primaryServerTextField.addFocusListener(textFieldFocusListener);
        secondaryServerTextField.addFocusListener(textFieldFocusListener);
        
        // Used only with the non-legacy zone list. The selected item's index picks its entry in
        // the support list: unsupported zones force daylight saving off and disable the switch,
        // and going back to the zone read from the device restores the daylight state read with
        // it.
        timeZoneWComboBox.addItemListener((e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED && timeZoneItems.isLegacyFormat() != true) {
                ArrayList<Boolean> supportedAutoList = timeZoneItems.getSupportList();
                WideComboBoxItem item = (WideComboBoxItem)e.getItem();
                int selectedIndex = item.getIndex();
                
                daylightSavingStatusToggleSwitch.setEnabled(supportedAutoList.get(selectedIndex));
                if(selectedIndex == timeZoneItems.getCurrentTimezoneIndex()) {
                    daylightSavingStatusToggleSwitch.setActivated(timeZoneItems.isCurrentTimezoneSupportAuto());
                }
                if(supportedAutoList.get(selectedIndex) != true) {
                    daylightSavingStatusToggleSwitch.setActivated(false);
                }
            }
        });
    }

    private void eventHandler(ComponentEvent e) {
        verifyInputTextField((JTextField)e.getSource());
    }

    /**
     * A server is accepted if it parses as IPv4, IPv6 or a domain name; the source field is
     * compared with the two server fields to choose which row's status to update.
     */
    private void verifyInputTextField(JTextField textField) {
        String content = textField.getText();
        boolean isValid = NetworkSettingUtility.isValidIPv4(content) || 
                NetworkSettingUtility.isValidIPv6(content, false) ||
                NetworkSettingUtility.isValidDomainName(content);
        
        if(textField.equals(primaryServerTextField)) {
            setPrimaryNTPStatus(isValid);
        } else if (textField.equals(secondaryServerTextField)) {
            setSecondaryNTPStatus(isValid);
        }
    }

    /**
     * When NTP is off the call does nothing, so whatever message was shown before stays in place.
     * A valid result clears the message text and marks the field valid; otherwise the field is
     * flagged and the error text is shown.
     */
    private void setPrimaryNTPStatus(boolean isValid) {
        if(ntpStatusToggleSwitch.isActivated()) {
            SwingUtilities.invokeLater(
                () -> {
                    primaryNTPStatusLabel.setTextField(isValid? "" : 
                            "      It is illegal IPv4/IPv6 address or domain name!");
                    primaryNTPStatusLabel.invalidate();
                    primaryNTPStatusLabel.repaint();

                    primaryServerTextField.setValid(isValid);
                    primaryServerRowPanel.updateUI();
                }
            );
        }
    }
    
    /**
     * Same handling as the primary row, applied to the secondary field and its status field.
     */
    private void setSecondaryNTPStatus(boolean isValid) {
        if(ntpStatusToggleSwitch.isActivated()) {
            SwingUtilities.invokeLater(
                () -> {
                    secondaryNTPStatusLabel.setTextField(isValid? "" : 
                            "      It is illegal IPv4/IPv6 address or domain name!");
                    secondaryNTPStatusLabel.invalidate();
                    secondaryNTPStatusLabel.repaint();

                    secondaryServerTextField.setValid(isValid);
                    secondaryServerRowPanel.updateUI();
                }
            );
        }
    }

    /**
     * In legacy format the daylight switch simply follows enable. Otherwise it is enabled only
     * when enable is true and the selected zone's support list entry is true, so a zone that does
     * not support auto daylight saving keeps the switch disabled even with NTP on.
     */
    private void setOptionsEnable(boolean enable) {
        timeZoneWComboBox.setEnabled(enable);
        primaryServerTextField.setEnabled(enable);
        secondaryServerTextField.setEnabled(enable);  
        if (timeZoneItems.isLegacyFormat() == true) {
            daylightSavingStatusToggleSwitch.setEnabled(enable);
        } else {
            boolean toggleSwitchStatus = false;
            if (enable) {
                toggleSwitchStatus = timeZoneItems.getSupportList().get(timeZoneWComboBox.getSelectedIndex());
            }
            daylightSavingStatusToggleSwitch.setEnabled(toggleSwitchStatus);
        }
    }
    
    /**
     * Fills the attributes instance supplied by the controller's helper with the form's current
     * state; the time zone goes in as the value of the selected combo index, looked up through
     * getItemValue with false.
     */
    private NTPConfigurationHelper.NTPAttributes snapshot() {
        NTPConfigurationHelper helper = controller.getConfigurationHelper();
        NTPConfigurationHelper.NTPAttributes attributes = helper.getConfigurationInstance();
        
        attributes.setLegacyFormat(timeZoneItems.isLegacyFormat());
        attributes.setNTPEnable(ntpStatusToggleSwitch.isActivated());
        attributes.setDaylightSavingTimeEnable(daylightSavingStatusToggleSwitch.isActivated());
        attributes.setPrimaryNTPServer(primaryServerTextField.getText());
        attributes.setSecondaryNTPServer(secondaryServerTextField.getText());
        attributes.setTimeZoneOffset(timeZoneItems.getItemValue(timeZoneWComboBox.getSelectedIndex(), false));
        
        return attributes;
    }

    /**
     * A null value resets the form to empty defaults. Otherwise the zone list is loaded on first
     * use, and each field is set from the device.
     */
    private void update(NTPConfigurationHelper.NTPAttributes attributes) {
        if (attributes != null) {
            // The device's format picks the list. Legacy loads the old zone list. The new format
            // also loads the per-zone support list and relabels the row as "Auto Daylight Savings
            // Time".
            if (timeZoneItems.isTimezoneSetup() == false) {
                if (attributes.isLegacyFormat() == true) {
                    timeZoneItems.setLegacyFormat(true);
                    timeZoneItems.setItems(IPMIOEMWebSettingCommand.getNTPTimeZoneList());
                } else {
                    timeZoneItems.setItems(IPMIOEMWebSettingCommand.getNewNTPTimeZoneArrayList());
                    timeZoneItems.setSupportList(IPMIOEMWebSettingCommand.getNewNTPTimeZoneSupportAutoList());
                    dateTimeSavingStatusLabel.setText("Auto Daylight Savings Time");
                }

                timeZoneItems.getItems().stream()
                        .forEach((e) -> {
                            timeZoneWComboBox.addItem(new WideComboBoxItem<>(timeZoneItems.getDispalyFormat(e)));
                        }
                );
            }
            
            ntpStatusToggleSwitch.setActivated(attributes.isNTPEnable());
            daylightSavingStatusToggleSwitch.setActivated(attributes.isDaylightSavingTimeEnable());
            primaryServerTextField.setText(attributes.getPrimaryNTPServer());
            secondaryServerTextField.setText(attributes.getSecondaryNTPServer());
            // The zone is chosen by turning the device's offset back into a list index; that index
            // must fall within the combo's items.
            timeZoneWComboBox.setSelectedIndex(timeZoneItems.getItemIndex(attributes.getTimeZoneOffset()));
            currentDateTimeTextField.setText(attributes.getDateTime());
            // In the new format the daylight switch is enabled by the selected zone's support
            // entry, and the device's zone index and daylight state are saved for the combo
            // listener; they are saved after the selection is set, so an item event raised by that
            // selection still compares against the previous read.
            if (attributes.isLegacyFormat() != true) {
                daylightSavingStatusToggleSwitch.setEnabled(timeZoneItems.getSupportList().get(timeZoneWComboBox.getSelectedIndex()));
                timeZoneItems.setCurrentTimezoneSupportAuto(attributes.isDaylightSavingTimeEnable());
                timeZoneItems.setCurrentTimezoneIndex(timeZoneItems.getItemIndex(attributes.getTimeZoneOffset()));
            }
            // Checks both servers again after loading, so a bad value stored on the device is
            // flagged at once when NTP is on.
            verifyInputTextField(primaryServerTextField);
            verifyInputTextField(secondaryServerTextField);
        } else {
            // Only moves back to the first zone when a later one is selected, so an empty combo
            // (index -1) is left alone.
            if(timeZoneWComboBox.getSelectedIndex() > 0) {
                timeZoneWComboBox.setSelectedIndex(0);
            }
            ntpStatusToggleSwitch.setActivated(false);
            daylightSavingStatusToggleSwitch.setActivated(false);
            // Auto refresh is also cleared, so status 0 with no attributes does not restart
            // polling.
            autoRefreshStatusToggleSwitch.setActivated(false);
            primaryServerTextField.setText("");
            secondaryServerTextField.setText("");
            currentDateTimeTextField.setText("");
        }
    }
    
    /**
     * Uses the visibility of the two status fields as the error signal and shows a one-button
     * error dialog when either reports visible.
     */
    private boolean isConfigurationValid() {
        if(primaryNTPStatusLabel.isVisible() || secondaryNTPStatusLabel.isVisible()) {
            Object[] options = {"OK"};
            JOptionPane.showOptionDialog(this, 
                    "Invalid NTP server setting", 
                    "Error",JOptionPane.DEFAULT_OPTION, 
                    JOptionPane.ERROR_MESSAGE,null, options, options[0]
            );
            
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void updateStatus(int status, Object obj) {
        if (status == 1) {
            setComponetLocked(true);
        }

        /**
         * ********** ALL STATUS TO NORMAL ************
         */
        else if (status == 0) {
            NTPConfigurationHelper.NTPAttributes attributes = (NTPConfigurationHelper.NTPAttributes) obj;
            update(attributes);
            setComponetLocked(false);
            // After a successful read, polling resumes 5000 ms later when auto refresh is on;
            // during polling the timer already exists and startTimer does nothing.
            bottomMessage.setText("Get NTP settings done");
            if (autoRefreshStatusToggleSwitch.isActivated()) {
                startTimer(5000);
            }
        } else if (status == 4) {
            if (autoRefreshStatusToggleSwitch.isActivated()) {
                stopTimer();
            }
            
            setComponetLocked(true);
            // An Integer payload is appended in brackets; for example obj 30 gives "Saving... It
            // may take a while to see changes(30).", and any other payload adds nothing.
            String suffix = obj != null && obj instanceof Integer ? "(" + obj + ")" : "";
            popupWindow.setMessage("Saving... It may take a while to see changes" + suffix + ".", "", "");
            popupWindow.setVisible(true);
        } else if (status == 5) {
            // Only changes the popup text; it stays visible until status 3 hides it.
            popupWindow.setMessage("Done", "", "");
            bottomMessage.setText("Set NTP settings done");
        } else if (status == 3) {
            // Ends the save: polling restarts at once if auto refresh is on, otherwise one reload
            // shows what the device now holds.
            setComponetLocked(false);
            popupWindow.setVisible(false);
            if (autoRefreshStatusToggleSwitch.isActivated()) {
                startTimer(0);
            } else {
                reload();
            }
        } else if (status == 7) {
            // Polling stops whether or not auto refresh is on, so the disabled form is not
            // refreshed again.
            stopTimer();
            NTPConfigurationHelper.NTPAttributes attributes = (NTPConfigurationHelper.NTPAttributes) obj;
            update(attributes);
            setWholePanelDisable();
            popupWindow.setVisible(false);
            bottomMessage.setText("Insufficient privilege to get NTP information");
        } else {
            // Status 2 and 6 also set a failure message; any other unlisted code only unlocks and
            // hides the popup.
            setComponetLocked(false);
            popupWindow.setVisible(false);

            if (status == 2) {
                bottomMessage.setText("Get NTP settings failed");
            } else if (status == 6) {
                bottomMessage.setText("Set NTP settings failed");
            }
        }
    }

    /**
     * Runs on the timer's own thread, not the Swing event thread, and starts one settings read
     * every 5000 ms.
     */
    private class PollingTask extends TimerTask {

        @Override
        public void run() {
            reload();
        }
    }
    
}
