/*
 * Represents one vault user by profile id, alias, role and status, with a device table. Devices
 * sit in a nested table keyed first by the user's own profile id, so only one inner table is ever
 * filled.
 */
package com.qualevik.vaultx.api;

import com.qualevik.vaultx.api.businessobjects.VaultUserRole;

import java.util.Hashtable;

public class VaultUser {

	private String profileId;
	private String alias;
	private Hashtable<String, Hashtable<String, VaultDevice>> devices = new Hashtable<String, Hashtable<String, VaultDevice>>();
	private VaultUserRole role;
	private String status;


	public VaultUser(String profileid, String alias, String role, String status) {
		this.profileId = profileid;
		this.alias = alias;
		// Throws IllegalArgumentException when role names no VaultUserRole constant, and
		// NullPointerException when role is null.
		this.role = VaultUserRole.valueOf(role);
		this.status = status;
	}


	public void addDevice(VaultDevice device) {
		if (device != null) {
			if (devices.containsKey(profileId)) {
				Hashtable<String, VaultDevice> userDevices = devices.get(profileId) != null? devices.get(profileId) : new Hashtable<String, VaultDevice>();
				userDevices.put(device.getId(), device);
				devices.put(profileId, userDevices);
			} else {
				Hashtable<String, VaultDevice> userDevices = new Hashtable<String, VaultDevice>();
				userDevices.put(device.getId(), device);
				devices.put(profileId, userDevices);
			}
		}
	}

	public VaultDevice getDevice(String id){
		return devices.get(profileId) != null ? devices.get(profileId).get(id) : null;
	}
	
	/**
	 * Returns the live inner table, or null before any device is added. Callers that remove
	 * entries therefore change this user.
	 */
	public Hashtable<String,VaultDevice> getDevices(){
		return devices.get(profileId);
	}	
	
	public String getProfileId(){
	        return profileId;
	}
	
	public String getAlias(){
        	return alias;
	}

	public VaultUserRole getRole(){
	        return role;
	}	
	
}
