package EvriVex.blade;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A small undecorated popup, centred on its owner, that shows a message with up to two more
 * lines under it.
 */
public class SWindow extends JWindow {

    private JLabel messageLabel = new JLabel();

    public SWindow(Frame owner) {
        super(owner);
        messageLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(15, 25, 15, 25)));
        add(messageLabel);
    }

    public void setMessage(String message, String title, String detail) {
        StringBuilder text = new StringBuilder("<html>").append(message);
        for (String line : new String[] {title, detail}) {
            if (line != null && !line.isEmpty()) {
                text.append("<br>").append(line);
            }
        }
        messageLabel.setText(text.toString());
        pack();
        setLocationRelativeTo(getOwner());
    }
}
