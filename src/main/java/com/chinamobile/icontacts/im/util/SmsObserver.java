/*
 * Callbacks SmsObservable makes on a received SMS or a timeout.
 */
package com.chinamobile.icontacts.im.util;

public interface SmsObserver {
	void update(SmsObservable observable);
	
	void soTimeout(SmsObservable observable);
}
