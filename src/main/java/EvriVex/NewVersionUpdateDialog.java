/*
 * Asks the update control whether a newer build exists and, on Yes, has it download the file while
 * the dialog shows the stage and percentage. The constructor starts check on a new thread. Every
 * callback, check's result included, changes widgets only inside invokeLater, so the callbacks may
 * arrive on any thread. isDownloading decides whether Close/Cancel cancels the download or closes
 * the dialog. isCleanNeeded is set when a download ends in any state other than 0, so a later
 * close deletes what is left. filePath is stored only on success, for the Open button.
 */
package EvriVex;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Help > Check for New Version: asks the update server whether a newer build exists and, on the
 * user's yes, downloads it into ~/Downloads with its progress.
 */
public class NewVersionUpdateDialog extends JDialog implements NewVersionUpdateInterface {

    /**
     * Indexed by the stage number that state 1 carries as text: "1" shows "Connecting...".
     */
    private static final String[] STAGES = {"Finding the file...", "Connecting...", "Downloading..."};

    private NewVersionUpdateControl control = new NewVersionUpdateControl(this);
    private JLabel messageLabel = new JLabel("Checking for a new version...");
    private JProgressBar progressBar = new JProgressBar(0, 100);
    private JButton yesButton = new JButton("Yes");
    private JButton openButton = new JButton("Open");
    private JButton closeButton = new JButton("Close");
    private String filePath = null;
    private boolean isDownloading = false;
    private boolean isCleanNeeded = false;

    public NewVersionUpdateDialog(Frame owner) {
        super(owner, "Check for New Version");
        messageLabel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        yesButton.setVisible(false);
        openButton.setVisible(false);
        yesButton.addActionListener((e) -> download());
        openButton.addActionListener((e) -> {
            // filePath is set only when state 0 arrives, and only then is Open made visible; a
            // false return from open keeps the dialog up and shows the path.
            if (!control.open(filePath)) {
                messageLabel.setText("The file can't be opened: " + filePath);
            }
        });
        closeButton.addActionListener((e) -> close());

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(yesButton);
        buttonPanel.add(openButton);
        buttonPanel.add(closeButton);
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
        progressPanel.add(progressBar, BorderLayout.NORTH);
        add(messageLabel, BorderLayout.NORTH);
        add(progressPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // The close box goes through close() instead of disposing, so during a download it only
        // cancels and the dialog stays up.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        setSize(640, 160);
        setLocationRelativeTo(owner);

        // Checking runs off the event thread, so the dialog stays responsive while the server is
        // asked.
        new Thread(this::check).start();
    }

    private void check() {
        // These defaults stand if anything throws, giving a failure message and no Yes button.
        String message = "The check for a new version failed.";
        boolean isNewer = false;
        try {
            isNewer = control.isNewVersionExists(control.isWindowsOS());
            message = isNewer ? "Version " + control.getFileVersion() + " is available. Download it?"
                    : "No newer version is available.";
        } catch (Exception e) {
            if (EvriVex_2.DEBUG) {
                e.printStackTrace();
            }
        }
        showCheckResult(message, isNewer);
    }

    private void showCheckResult(String message, boolean isDownloadOffered) {
        SwingUtilities.invokeLater(() -> {
            messageLabel.setText(message);
            yesButton.setVisible(isDownloadOffered);
            // While a download is offered, the close button reads No, and declining simply closes
            // the dialog.
            closeButton.setText(isDownloadOffered ? "No" : "Close");
        });
    }

    private void download() {
        // This is set before the download starts, so pressing Cancel right away cancels the
        // download instead of disposing the dialog.
        isDownloading = true;
        yesButton.setVisible(false);
        progressBar.setVisible(true);
        closeButton.setText("Cancel");
        control.download(control.isWindowsOS());
    }

    /**
     * Cancels a running download; otherwise closes, removing what a failed or cancelled
     * download left.
     */
    private void close() {
        if (isDownloading) {
            // A cancel leaves the dialog open; the final state that follows clears isDownloading,
            // and the next Close then disposes it.
            control.setDownloadTaskCancel();
        } else {
            if (isCleanNeeded) {
                control.cleanDownloadFile();
            }
            dispose();
        }
    }

    @Override
    public void updateState(int state) {
        updateState(state, null);
    }

    @Override
    public void updateState(int state, String message) {
        SwingUtilities.invokeLater(() -> {
            if (state == 1) {
                messageLabel.setText(STAGES[Integer.parseInt(message)]);
                return;
            }
            // Any state other than 1 means the download has ended, so the button goes back to
            // closing the dialog.
            isDownloading = false;
            // Only success (state 0) keeps the file; state 2 or 5 marks it to be deleted on close.
            isCleanNeeded = state != 0;
            closeButton.setText("Close");
            if (state == 0) {
                filePath = message;
                progressBar.setValue(100);
                openButton.setVisible(true);
                messageLabel.setText("Downloaded to " + message);
            } else {
                messageLabel.setText(state == 5 ? "The download was cancelled." : "The download failed.");
            }
        });
    }

    @Override
    public void updateProgress(int percent) {
        // The percentage is posted to the event thread like every other callback.
        SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
    }
}
