/*
 * Holds descriptive fields for one device, with a text search over four of them and a
 * name-and-address display string.
 */
package com.zaltatec.mobileclient.model;

public class DeviceInfo {
	public String macAddress;
	public String description;
	public String address;
	public String name;
	public String linkProtocol;
	public int port;
	public boolean hidden;
	public boolean enabled;

	
	/**
	 * Lowercases the fields but not searchTerm, so the term must already be lower case; a null
	 * field reached before a match throws.
	 */
	public boolean matchesQuery(String searchTerm) {
		return ( name.toLowerCase().contains(searchTerm)
		||macAddress.toLowerCase().contains(searchTerm)
		||address.toLowerCase().contains(searchTerm)
		||description.toLowerCase().contains(searchTerm));
	}
	
	
	@Override
	public String toString() {
		return name + " " + address;
	}
}
