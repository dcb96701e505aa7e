/*
 * Lets a client learn when the driver service connects, with its interface, or disconnects.
 */
package app.service;

import app.driver.DriverInterface;

public interface DriverServiceCallback {
	void onConnected(DriverInterface driver);
	void onDisconnected();
}
