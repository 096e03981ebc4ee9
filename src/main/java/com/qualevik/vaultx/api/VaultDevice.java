/*
 * Describes one device registered to a vault user, with its OS string, activation and last-use
 * dates and blocked flag. Devices sort by capitalised make and model text. The OS string decides
 * whether a device counts as mobile.
 */
package com.qualevik.vaultx.api;

import java.util.Date;

public class VaultDevice implements Comparable {
	private static final String IOS = "ios";
	private static final String IPHONE = "iphone";
	private static final String IPAD = "ipad";
	private static final String ANDROID = "android";
	private static final String APPLE = "Apple";

	private String id;
	private String make;
	private String model;
	private String os;
	private Date activatedDateTime;
	private Date lastAccessedDateTime;
    private boolean blocked;
	
	public VaultDevice(String id, String make, String model, String os, Date activatedDate, Date lastAccessedDate, boolean blocked) {
				
		this.id = id;
		this.make = make;
		this.model = model;
		this.os = os;
		this.activatedDateTime = activatedDate;
		this.lastAccessedDateTime = lastAccessedDate;
        this.blocked = blocked;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Joins make and model with a space and upper-cases the first character. A null make therefore
	 * gives "Null" followed by the model.
	 */
	public String getMakeAndModel() {
		StringBuffer buf = new StringBuffer();
		buf.append(make);
		buf.append(" ");
		buf.append(model);
		
		char c = Character.toUpperCase(buf.charAt(0));
		buf.setCharAt(0, c);
		
		return buf.toString();
	}
	
	public String getOS() {
		return os;
	}

    public boolean isBlocked() {
        return blocked;
    }

	/**
	 * Matches two fixed OS version patterns. It is reached only from isMobile after os is known to
	 * be non-null.
	 */
	private boolean legacyDeviceCheck() {
		return(os.startsWith("1.0/1.3.0") || os.indexOf("/1.5.0.3") != -1);
	}

	/**
	 * Uses a case-insensitive substring match, so an os such as "Android 9" or "iPhone OS" counts
	 * as mobile. A null os gives false.
	 */
	public boolean isMobile() {
		boolean mobile = false;
		if (os != null) {
			String osLowercase = os.toLowerCase();
			mobile = ((osLowercase.indexOf(ANDROID) != -1) ||
					  (osLowercase.indexOf(IPHONE) != -1) ||
					  (osLowercase.indexOf(IPAD) != -1) ||
					  (osLowercase.indexOf(IOS) != -1) ||
					  			legacyDeviceCheck());
		}
		
		return mobile;
	}

	public Date getActivationDate() {
		return activatedDateTime;
	}

	public Date getLastUsedDate() {
		return lastAccessedDateTime;
	}
	
	/**
	 * Casts without a check, so comparing with a non-device throws ClassCastException. The
	 * ordering is a case-sensitive string compare.
	 */
	@Override
	public int compareTo(Object another) {
		
		VaultDevice anotherDevice = (VaultDevice) another;
		String makeModel = getMakeAndModel();
		String anotherMakeModel = anotherDevice.getMakeAndModel();

        // Order by Make/Model
        return makeModel.compareTo(anotherMakeModel);
	}
	
}
