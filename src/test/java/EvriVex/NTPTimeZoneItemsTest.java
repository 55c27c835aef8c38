/*
 * Checks how NTPTimeZoneItems maps between list indexes, stored values and display text in both
 * layouts: UTC offsets in the legacy layout and named zones in the new one, including empty, null
 * and out-of-range input.
 */
package EvriVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.supermicro.ipmi.IPMIOEMWebSettingCommand;

import org.junit.Test;

public class NTPTimeZoneItemsTest {

    @Test
    public void legacyLayoutConvertsOffsets() {
        NTPTimeZoneItems items = new NTPTimeZoneItems();
        items.setLegacyFormat(true);
        items.setItems(IPMIOEMWebSettingCommand.getNTPTimeZoneList());
        // The index is taken from the list itself, so the test does not depend on where "+0530"
        // sits.
        int index = items.getItems().indexOf("+0530");
        assertEquals(index, items.getItemIndex("+0530"));
        // An offset with a colon finds the same entry as the bare one, and getItemValue's flag
        // picks which of the two forms comes back.
        assertEquals(index, items.getItemIndex("+05:30"));
        assertEquals("+0530", items.getItemValue(index, false));
        assertEquals("+05:30", items.getItemValue(index, true));
        assertEquals("UTC-09:30", items.getDispalyFormat("-0930"));
        assertEquals(-1, items.getItemIndex(""));
        assertNull(items.getItemValue(items.getItems().size(), false));
    }

    @Test
    public void newLayoutStoresIndexPlusOne() {
        NTPTimeZoneItems items = new NTPTimeZoneItems();
        items.setItems(IPMIOEMWebSettingCommand.getNewNTPTimeZoneArrayList());
        // In the new layout a stored value is the list index plus one, so "5" means index 4.
        assertEquals(4, items.getItemIndex("5"));
        assertEquals("5", items.getItemValue(4, false));
        assertEquals("Asia/Tokyo", items.getDispalyFormat("Asia/Tokyo"));
        assertEquals(-1, items.getItemIndex(null));
        assertNull(items.getItemValue(-1, false));
    }
}
