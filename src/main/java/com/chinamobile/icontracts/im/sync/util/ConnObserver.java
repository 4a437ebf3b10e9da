/*
 * Callback that doRequest registers with a ConnObservable so that a connection change can cancel a
 * request in progress.
 */
package com.chinamobile.icontracts.im.sync.util;

public interface ConnObserver {
	
	void connChange();
}
