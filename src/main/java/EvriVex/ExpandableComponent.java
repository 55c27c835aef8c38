/*
 * Places a bold header label at the top and at most one body component in the centre. isExpanded
 * is the single state: the header click and every setter go through setExpanded, which keeps the
 * arrow, the header text and the body's visibility in step. Subclasses supply setComponetLocked.
 */
package EvriVex;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A section with a header and a body; clicking the header shows or hides the body.
 */
public abstract class ExpandableComponent extends JPanel {

    private JLabel headerLabel = new JLabel();
    private JComponent bodyComponent = null;
    private String headerText = "";
    private boolean isExpanded = false;

    public ExpandableComponent() {
        setLayout(new BorderLayout());
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
        headerLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        headerLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        headerLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Each click flips the current state, whether or not a body has been set yet.
                setExpanded(!isExpanded);
            }
        });
        add(headerLabel, BorderLayout.NORTH);
    }

    public void setHeaderText(String text) {
        headerText = text;
        // Reapplying the current state rebuilds the label, so the arrow prefix stays in front of
        // the new text.
        setExpanded(isExpanded);
    }

    public void setBodyComponet(JComponent component, int height) {
        bodyComponent = component;
        // A preferred width of 0 leaves the width to the layout, while the height argument fixes
        // how tall the body is.
        component.setPreferredSize(new Dimension(0, height));
        add(component, BorderLayout.CENTER);
        // A body is hidden as soon as it is set unless the section is already expanded, because
        // isExpanded starts false.
        setExpanded(isExpanded);
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
        // A down triangle marks an open section and a right triangle a closed one.
        headerLabel.setText((isExpanded ? "\u25BC " : "\u25B6 ") + headerText);
        if (bodyComponent != null) {
            bodyComponent.setVisible(isExpanded);
        }
        revalidate();
        repaint();
    }

    protected abstract void setComponetLocked(boolean isLocked);
}
