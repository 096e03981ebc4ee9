/*
 * Callbacks for device requests: a received code with QR bytes, a device list, a failure, or an
 * updated device.
 */
package com.qualevik.identityx.api;

import java.util.Vector;

public interface IXDeviceListener {
    void deviceCodeReceived(String code, byte[] qr);
    void deviceListReceived(Vector devices);
    void deviceRequestFailed(IXError error);
    void deviceUpdated(IXDevice device);
}
