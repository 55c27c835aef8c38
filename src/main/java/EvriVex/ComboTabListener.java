package EvriVex;

/**
 * Lets a section lock the window's toolbar: 0 enables every button, any other number disables
 * the button with that number (1 Save, 2 Refresh); a number with no button does nothing.
 */
public interface ComboTabListener {
    void toolbarStatus(int... status);
}
