package EvriVex;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * A text field with a rounded border, red while its content is marked invalid.
 */
public class RoundTextField extends JTextField {

    public void setValid(boolean isValid) {
        setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(isValid ? Color.GRAY : Color.RED, 1, true),
                BorderFactory.createEmptyBorder(0, 5, 0, 5)));
    }
}
