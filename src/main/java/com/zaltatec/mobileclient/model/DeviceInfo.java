package com.zaltatec.mobileclient.model;

public class DeviceInfo {
	public String serialNumber;
	public String description;
	public String address;
	public String name;
	public String tag;
	public int port;
	public boolean selected;
	public boolean enabled;

	
	/**
	 * searchTerm is matched as given against lowercased fields, so callers must pass it
	 * lowercased. All four fields must be non-null.
	 */
	public boolean matchesQuery(String searchTerm) {
		return ( name.toLowerCase().contains(searchTerm)
		||serialNumber.toLowerCase().contains(searchTerm)
		||address.toLowerCase().contains(searchTerm)
		||description.toLowerCase().contains(searchTerm));
	}
	
	
	@Override
	public String toString() {
		return name + " " + address;
	}
}
