/*
 * Holds a device's identifier, description, version, activation and last-used dates, and an active
 * or blocked status. A device is built from a server response or copied from another device. Only
 * the package-private activate and block change its status. Devices sort by description.
 */
package com.qualevik.identityx.api;

import java.util.Date;

public class IXDevice implements Comparable {
    private static final int STATUS_ACTIVE   = 0;
    private static final int STATUS_BLOCKED  = 1;

    private String  identifier;
    private String  description;
    private String  version;
    private Date    activationDate;
    private Date    lastUsedDate;
    private int     status;

    /**
     * The copy shares the same Date objects as the source, because the getters return the fields
     * directly.
     */
    IXDevice(IXDevice device) {
        identifier      = device.getIdentifier();
        description     = device.getDescription();
        version         = device.getVersion();
        activationDate  = device.getActivationDate();
        lastUsedDate    = device.getLastUsedDate();
        status          = device.status;
    }

    IXDevice(IXResponse response) {
        identifier = response.getDeviceIdentifier();
        description = response.getDeviceDescription();
        version = response.getDeviceVersion();
        activationDate = response.getDeviceActivationDate();
        lastUsedDate = response.getDeviceLastUsedDate();

        // The response's blocked flag is the only input to status; any other state maps to active.
        if (response.isDeviceBlocked()) {
            status = STATUS_BLOCKED;
        }
        else {
            status = STATUS_ACTIVE;
        }
    }

    void activate() {
        status = STATUS_ACTIVE;
    }

    void block() {
        status = STATUS_BLOCKED;
    }

    /**
     * Orders by description text alone; a null description on either side, or a non-IXDevice
     * argument, throws.
     */
    public int compareTo(Object obj) {
        IXDevice other = (IXDevice)obj;

        return description.compareTo(other.getDescription());
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public String getDescription() {
        return description;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getLastUsedDate() {
        return lastUsedDate;
    }

    public String getVersion() {
        return version;
    }

    public boolean isBlocked() {
        return (status == STATUS_BLOCKED);
    }

}
