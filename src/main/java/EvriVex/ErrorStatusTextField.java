package EvriVex;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * Shows a message beside an input; it is visible only while the message is not empty.
 */
public class ErrorStatusTextField extends JTextField {

    public ErrorStatusTextField() {
        setForeground(Color.RED);
        setFont(getFont().deriveFont(10f));
        setBorder(BorderFactory.createEmptyBorder());
    }

    public void setTextField(String message) {
        setText(message);
        setVisible(message != null && !message.isEmpty());
    }

    public void setHidColor(Color color) {
        setBackground(color);
    }
}
