package com.chinamobile.icontracts.im.sync.util;

import java.util.ArrayList;

/**
 * Keeps the connections that are open (each request attaches an observer that aborts it while it
 * runs) so that a change of the network can reach them.
 */
public class ConnObservable {

	private final ArrayList<ConnObserver> mObservers = new ArrayList<ConnObserver>();

	public synchronized void attach(ConnObserver observer) {
		mObservers.add(observer);
	}

	public synchronized void detach(ConnObserver observer) {
		mObservers.remove(observer);
	}
}
