package com.chinamobile.icontracts.im.sync.platform;

import com.chinamobile.icontracts.im.sync.model.RawContact;
import com.chinamobile.icontracts.im.sync.model.SyncStateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server's answer to a sync asks of the phone: contacts to add (with their server ids),
 * to replace and to delete (by their local raw ids), and the server's state changes.
 */
public class VCardProperty {

	private final ArrayList<RawContact> newContacts = new ArrayList<RawContact>();
	private final ArrayList<RawContact> updateContacts = new ArrayList<RawContact>();
	private final ArrayList<RawContact> deleteContacts = new ArrayList<RawContact>();
	private final ArrayList<SyncStateInfo> serverStates = new ArrayList<SyncStateInfo>();

	public List<RawContact> getNewContacts() {
		return newContacts;
	}

	public ArrayList<RawContact> getUpdateContacts() {
		return updateContacts;
	}

	public ArrayList<RawContact> getDeleteContacts() {
		return deleteContacts;
	}

	public ArrayList<SyncStateInfo> getServerStates() {
		return serverStates;
	}
}
