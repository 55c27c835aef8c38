/*
 * Builds the single application window: a toolbar whose Save and Refresh buttons drive the Date
 * and Time section, a scrolling area that holds that section, a status label the section writes
 * its messages into, and a Help menu that opens the new-version dialog. main checks the arguments,
 * builds the IPMI config and, on the event thread, creates the window, shows it and starts the
 * first load. The constructor stores itself in the static instance, which getInstance returns. The
 * section locks and unlocks the buttons through toolbarStatus, and closing the window stops the
 * section before the program exits.
 */
package EvriVex;

import com.supermicro.ipmi.IPMIInterfaceConfig;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The main window and the start: EvriVex_2 ADDRESS USER PASSWORD [PRIVILEGE], where the session
 * privilege level is 4 (administrator) unless given.
 */
public class EvriVex_2 extends JFrame implements ComboTabListener {

    /**
     * Set by the constructor, so it holds the most recently built window and is null until one
     * exists.
     */
    public static EvriVex_2 instance = null;
    public static boolean showException = false;
    /**
     * NewVersionUpdateDialog prints the stack trace of a failed check only while this is true.
     */
    public static boolean DEBUG = false;
    // The running build number, which the new-version check compares with the served one.
    public static String BuildSeq = "260801";

    private JButton saveButton = new JButton("Save");
    private JButton refreshButton = new JButton("Refresh");
    // Button number n of toolbarStatus is toolbarButtons[n - 1].
    private JButton[] toolbarButtons = {saveButton, refreshButton};
    private JLabel statusLabel = new JLabel(" ");
    private DateTimePanel dateTimePanel = null;

    public static EvriVex_2 getInstance() {
        return instance;
    }

    public EvriVex_2(IPMIInterfaceConfig config) {
        super("EvriVex");
        instance = this;

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(saveButton);
        toolBar.add(refreshButton);

        JPanel sectionPanel = new JPanel(new BorderLayout());
        // The section gets the panel that holds it, then this window as its toolbar listener, the
        // status label for its messages and the IPMI config; the tests read the status label's
        // text to follow each load and save.
        dateTimePanel = new DateTimePanel(sectionPanel);
        dateTimePanel.setTabListener(this);
        dateTimePanel.setLayoutSettings(statusLabel);
        dateTimePanel.setIPMIConfig(config);
        dateTimePanel.setExpanded(true);
        sectionPanel.add(dateTimePanel, BorderLayout.NORTH);
        // Both buttons call straight into the section, which runs the actual job.
        saveButton.addActionListener((e) -> dateTimePanel.save());
        refreshButton.addActionListener((e) -> dateTimePanel.refresh());

        JMenu helpMenu = new JMenu("Help");
        JMenuItem checkItem = new JMenuItem("Check for New Version");
        // A new dialog is built on every click, and its constructor starts the check at once.
        checkItem.addActionListener((e) -> new NewVersionUpdateDialog(this).setVisible(true));
        helpMenu.add(checkItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        statusLabel.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        add(toolBar, BorderLayout.NORTH);
        add(new JScrollPane(sectionPanel), BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);

        // Window listeners run before the default close operation, so the section is stopped
        // before the program exits.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                dateTimePanel.stop();
            }
        });
        setSize(1000, 420);
        setLocationRelativeTo(null);
    }

    @Override
    public void toolbarStatus(int... status) {
        // Numbers are applied in order, so a later number overrides an earlier one:
        // toolbarStatus(0, 1) enables both buttons and then disables Save, while toolbarStatus(1,
        // 0) leaves both enabled.
        for (int number : status) {
            for (int i = 0; i < toolbarButtons.length; i++) {
                // Tracing number 2: at i = 0, 2 is not 1, so Save is skipped; at i = 1 it matches,
                // and Refresh gets setEnabled(false). A 3 matches no button and changes nothing.
                if (number == 0 || number == i + 1) {
                    toolbarButtons[i].setEnabled(number == 0);
                }
            }
        }
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: java -jar evrivex.jar ADDRESS USER PASSWORD [PRIVILEGE]");
            System.exit(1);
        }
        // A privilege argument that is not a number makes parseInt throw, so main stops before any
        // window is built.
        int privilege = args.length > 3 ? Integer.parseInt(args[3]) : 4;
        IPMIInterfaceConfig config = new IPMIInterfaceConfig(args[0], args[1], args[2], privilege);
        // The window is built on the event thread, and refresh is called only after setVisible, so
        // the first load fills a window that is already shown.
        SwingUtilities.invokeLater(() -> {
            EvriVex_2 window = new EvriVex_2(config);
            window.setVisible(true);
            window.dateTimePanel.refresh();
        });
    }
}
