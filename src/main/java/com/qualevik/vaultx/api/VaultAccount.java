/*
 * Holds one vault account's identity, usage figures, lifecycle state and attached users, each user
 * carrying its own device table. Server values arrive as strings through the update overloads and
 * are parsed into numbers or kept as text. The narrower overloads change only the state, or the
 * state and renewal URL. Device lookup, listing and removal walk every user's device table, so
 * they act on devices across all users of the account.
 */
package com.qualevik.vaultx.api;

import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class VaultAccount {
	private String vaultid;
	private String alias;
	private String profileid;
	private long size;
	private long maxSize;
	private long numberOfFiles;
	private String lastAccess;
	private String created;
	private String expires;
	private int state;
	private String affiliateId;
	private String renewalUrl;
	private String graceperiod;

	private Vector<VaultUser> users = new Vector<VaultUser>();
	
	/**
	 * Divisor for the MB getters. 1024 * 1024 = 1048576, so a size of 2097152 bytes reports 2.0.
	 */
	private double MB_FACTOR = 1024 * 1024; 

	/**
	 * State codes stored in state. Only grace period, expiring and expired have boolean checks
	 * here.
	 */
	public static final int ACTIVE = 0;
	public static final int BLOCKED = 1;
	public static final int EXPIRING = 2;
	public static final int GRACE_PERIOD = 3;
	public static final int EXPIRED = 4;
		
	
	public VaultAccount(String id, String alias, String profile) {
		this.vaultid = id;
		this.alias = alias;
		this.profileid = profile;
	}
	
	/**
	 * Size, maximum and file count are parsed with Strings.longValue. The created date is left
	 * unchanged by every update overload.
	 */
	public void update(String size, String max, String files, String lastAccess, int state, String expiration, String affiliateId, String renewalUrl, String graceperiod) {
		this.size = Strings.longValue(size);
		this.maxSize = Strings.longValue(max);
		this.numberOfFiles = Strings.longValue(files);
		this.lastAccess = lastAccess;
		this.state = state;
		this.expires = expiration;
		this.affiliateId = affiliateId;
		this.renewalUrl = renewalUrl;
		this.graceperiod = graceperiod;
		//TODO handle created?
	}
	
	public void update(int state, String renewalUrl) {
		this.state = state;
		this.renewalUrl = renewalUrl;
	}
	
	public void update(int state) {
		this.state = state;
	}

	/**
	 * Removes each user whose profile id matches ignoring case before appending, so re-adding a
	 * profile replaces its earlier entry. Any exception is only logged at debug level, and the
	 * user may then not be added.
	 */
	public void addUser(VaultUser user) {
		try {
			// replace any existing user with the same profile
			Iterator<VaultUser> iterator = users.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getProfileId().equalsIgnoreCase(user.getProfileId())) {
					iterator.remove();
				}
			}
			users.add(user);
		} catch (Exception e) {
			Log.debug("addUser " + e.getMessage());
		}
	}
		
	public Vector<VaultUser> getUsers() {
		try {
			return users;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns the first user whose device table has deviceId as a key, or null if none does.
	 */
	public VaultUser getVaultUser(String deviceId) {
		if (users == null) {
			return null;
		}
		for (VaultUser vu : users) {		
			if (vu.getDevices().containsKey(deviceId)) {
				return vu;
			}
		}
		return null;
	}
	
	/**
	 * Flattens every user's devices into a new list. Users whose device table is null are skipped.
	 */
	public List<VaultDevice> getAllDevices() {
		List<VaultDevice> listDevices = new ArrayList<VaultDevice>();
		if (users == null) {
			return listDevices;
		}
		for (VaultUser vu : users) {
			if (vu.getDevices() != null) {
				Set<String> keyDevice = vu.getDevices().keySet();
				for(String key: keyDevice) {
					listDevices.add(vu.getDevices().get(key));
				}
			}
		}
		return listDevices;
	}
	
	/**
	 * Removes at most one key per user that matches deviceHashKey ignoring case. The break leaves
	 * the key set loop right after the removal.
	 */
	public void removeDevice(String deviceHashKey) {
		if (users == null) {
			return;
		}
		for (VaultUser vu : users) {
			if (vu.getDevices() != null) {
				Set<String> keyDevice = vu.getDevices().keySet();
				for(String key: keyDevice) {
					if (key.equalsIgnoreCase(deviceHashKey)) {
						vu.getDevices().remove(key);
						break;
					}
				}
			}
		}
	}
	
	public void clearVaultUsers() {
		users.clear();
	}
		
	public String toString() {
		return "id=" + vaultid + ", alias=" + alias + ", profile=" + profileid;
	}

	public String getVaultId() {
		return vaultid;
	}

	public String getAlias() {
		return alias;
	}
	
	public String getProfileId() {
		return profileid;
	}
	
	public void setProfileId(String id) {
		this.profileid = id;
	}
	
	public long getSize() {
		return size;
	}
	
	public long getMaxSize() {
		return maxSize;
	}
	
	public double getSizeInMB() {
		return ((double)size / MB_FACTOR); 
	}
	
	public double getMaxSizeInMB() {
		return ((double)maxSize / MB_FACTOR); 
	}
	
	public long getNumberOfFiles() {
		return numberOfFiles;
	}
	
	public String getLastAccessDate() {
		return lastAccess;
	}
	
	public String getCreatedDate() {
		return created;
	}
	
	public boolean isGracePeriod() {
		return (state == GRACE_PERIOD);
	}
	
	public boolean isExpiring() {
		return (state == EXPIRING);
	}
	
	public boolean isExpired() {
		return (state == EXPIRED);
	}
	
	public String getExpirationTime() {
		return expires;
	}

	/**
	 * Parses graceperiod as an int. Null or unparseable text gives 0.
	 */
	public int getGracePeriod() {
		int period = 0;
		try {
			if (graceperiod != null) {
				period = Integer.parseInt(graceperiod);
			}
		} catch (Exception e) {
		}
		
		return period;
	}
		
	public String getAffiliateId() {
		return affiliateId;
	}
	
	public String getRenewalUrl() {
		return renewalUrl;
	}
	
}
