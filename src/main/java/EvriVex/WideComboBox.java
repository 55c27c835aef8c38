package EvriVex;

import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * A combo box whose popup is as wide as its widest item, however narrow the box itself is laid
 * out. An added WideComboBoxItem gets its position as its index.
 */
public class WideComboBox<E> extends JComboBox<E> {

    private boolean isLayingOut = false;

    @Override
    public void addItem(E item) {
        if (item instanceof WideComboBoxItem) {
            ((WideComboBoxItem<?>) item).setIndex(getItemCount());
        }
        super.addItem(item);
    }

    @Override
    public void doLayout() {
        isLayingOut = true;
        super.doLayout();
        isLayingOut = false;
    }

    /**
     * The popup takes its width from getSize, so outside layout the width is at least the
     * preferred one.
     */
    @Override
    public Dimension getSize() {
        Dimension size = super.getSize();
        if (!isLayingOut) {
            size.width = Math.max(size.width, getPreferredSize().width);
        }
        return size;
    }
}
