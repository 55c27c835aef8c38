package EvriVex;

/**
 * An entry of a WideComboBox: it shows its value and knows its position in the box.
 */
public class WideComboBoxItem<T> {

    private T value;
    private int index = -1;

    public WideComboBoxItem(T value) {
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
