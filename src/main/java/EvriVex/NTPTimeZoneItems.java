/*
 * Keeps a list of time-zone strings and converts between a chosen zone and its list position in
 * one of two formats, chosen by the legacy flag. In legacy format a zone is the stored string
 * itself, looked up without its first colon; otherwise a zone is its 1-based position written as a
 * number. A support list, the current index and an auto-support flag are stored alongside for
 * callers, and isTimezoneSetup tells whether enough has been set to use the list.
 */
package EvriVex;

import java.util.ArrayList;

public class NTPTimeZoneItems {
	private ArrayList<String> timezoneItems = new ArrayList<>();
	private ArrayList<Boolean> timezoneSupportList = new ArrayList<>();
	private final String PREFIX = "UTC";
	private boolean isLegacyFormat = false;
	private boolean isCurrentTimezoneSupportAuto = false;
	private int currentTimezoneIndex;
	
	public void setSupportList(ArrayList<Boolean> list) {
		// The caller's list is kept by reference, unlike setItems, which copies the elements into
		// the existing list.
		this.timezoneSupportList = list;
	}

	public void setItems(ArrayList<String> items)
	{
		this.timezoneItems.clear();
		this.timezoneItems.addAll(items);
	}
	
	public void setLegacyFormat(boolean isLegacy)
	{
		this.isLegacyFormat = isLegacy; 
	}
	
	public void setCurrentTimezoneIndex(int index)
	{
		this.currentTimezoneIndex = index;
	}

	public void setCurrentTimezoneSupportAuto(boolean support)
	{
		this.isCurrentTimezoneSupportAuto = support;
	}

	
	/*
	 * getter
	 */
	public ArrayList<Boolean> getSupportList() {
		return timezoneSupportList;
	}

	public ArrayList<String> getItems() {
		return timezoneItems;
	}

	public int getItemIndex(String item) {
		if (item != null && item.length() > 0) {
			String value = item;
			if (isLegacyFormat) {
				// Only the first colon is dropped, so "+08:00" is looked up as "+0800"; stored
				// items must hold the colon-free form, and a miss returns -1 from indexOf.
				value = value.replaceFirst(":", "");
				return timezoneItems.indexOf(value);
			} else {
				// The text is a 1-based position, so "3" gives 2; it is not checked against the
				// list size, and non-numeric text throws NumberFormatException.
				return Integer.parseInt(item) - 1;
			}
		}
		return -1;
	}
	
	public String getItemValue(int index,boolean withMiddle) {
		if (index >= 0 && index < timezoneItems.size()) {
			if(withMiddle){
				String value = timezoneItems.get(index);
				// The colon goes after the third character, so "+0800" becomes "+08:00"; an item
				// shorter than five characters throws StringIndexOutOfBoundsException.
				return value.substring(0,3)+":"+value.substring(3,5); 
			}else{
				if(isLegacyFormat)
					return timezoneItems.get(index);
				else
					return String.valueOf(index+1);
			}
		}
		return null;
	}
	
	public String getDispalyFormat(String value) {
		if (isLegacyFormat) {
			// Same split as getItemValue plus the "UTC" prefix, so "+0800" shows as "UTC+08:00";
			// null gives an empty string only in legacy format.
			return value != null ? PREFIX + value.substring(0, 3) + ":" + value.substring(3, 5) : "";
		} else {
			return value;
		}
	}
	
	public int getCurrentTimezoneIndex()
	{
		return this.currentTimezoneIndex;
	}
	
	public boolean isLegacyFormat() {
		return isLegacyFormat;
	}

	public boolean isCurrentTimezoneSupportAuto() {
		return isCurrentTimezoneSupportAuto;
	}
	
	public boolean isTimezoneSetup()
	{
		// Non-legacy format also needs a non-empty support list, while legacy format needs only
		// items.
		return (this.timezoneItems.size()>0 && (this.isLegacyFormat || this.timezoneSupportList.size()>0));
	}
}
