package com.chinamobile.icontacts.im.interfaces;

/**
 * Notified as the owning view is shown or hidden.
 */
public interface ViewLifeCycle {
	/**
	 * called when view is shown.
	 */
	public void onViewShow();
	
	/**
	 * called when view is hidden.
	 */
	public void onViewHide();
}
