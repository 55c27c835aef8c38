/*
 * Keeps its on/off state in isActivated. A click on an enabled switch flips the state through
 * setActivated, which repaints, and then hands the new value to each listener in the order they
 * were added. paintComponent draws only from the state and the enabled flag.
 */
package EvriVex;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * An on/off switch. A click on an enabled switch flips it and hands the new state to every
 * listener; setActivated changes the state without telling them.
 */
public class ToggleSwitch extends JComponent {

    private boolean isActivated = false;
    /**
     * Listeners are only ever added and are never removed.
     */
    private ArrayList<Consumer<Boolean>> listensers = new ArrayList<>();

    public ToggleSwitch() {
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    // The state is changed before the listeners run, so each one receives and
                    // reads the new value.
                    setActivated(!isActivated);
                    listensers.forEach((listenser) -> listenser.accept(isActivated));
                }
            }
        });
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean isActivated) {
        this.isActivated = isActivated;
        repaint();
    }

    public void addActionListenser(Consumer<Boolean> listenser) {
        listensers.add(listenser);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing uses a copy, so the antialiasing hint does not leak into the caller's Graphics;
        // the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        // A disabled switch is always light grey, whatever its state.
        g2.setColor(isEnabled() ? (isActivated ? new Color(0, 150, 80) : Color.GRAY) : Color.LIGHT_GRAY);
        // An arc of h on both axes gives the track fully round ends.
        g2.fillRoundRect(0, 0, w - 1, h - 1, h, h);
        g2.setColor(Color.WHITE);
        g2.drawString(isActivated ? "ON" : "OFF", isActivated ? h / 2 : h, h * 3 / 4 - 1);
        // For example, with w = 60 and h = 24 the knob is a 20-pixel circle at x = 37 when on (60
        // - 24 + 1) and at x = 2 when off, so it sits opposite the text, which starts at 12 or 24.
        g2.fillOval(isActivated ? w - h + 1 : 2, 2, h - 4, h - 4);
        g2.dispose();
    }
}
