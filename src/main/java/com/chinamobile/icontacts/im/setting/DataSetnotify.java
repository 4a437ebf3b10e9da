/*
 * Callback interface with one method for announcing that a data set changed.
 */
package com.chinamobile.icontacts.im.setting;

public interface DataSetnotify {
	void notifyDataSet();
}
