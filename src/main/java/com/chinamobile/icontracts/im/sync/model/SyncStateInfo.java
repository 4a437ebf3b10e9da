/*
 * Carries only the sync bookkeeping of one contact: its state, local and server ids, version, and
 * deleted and dirty flags. It holds none of the contact's detail data. It mirrors the matching
 * fields of RawContact, except that deleted and dirty are stored as ints rather than booleans.
 */
package com.chinamobile.icontracts.im.sync.model;

/**  
 * @class:SyncStateInfo
 * @description:同步标识
 */
public class SyncStateInfo {
	private SyncAction state;
	private long contactId;
	private long serverContactId;
	private int deleted;
	private int dirty;
	private int version;
	
	public SyncAction getState() {
		return state;
	}

	public void setState(SyncAction state) {
		this.state = state;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getServerContactId() {
		return serverContactId;
	}

	public void setServerContactId(long serverContactId) {
		this.serverContactId = serverContactId;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public int getDirty() {
		return dirty;
	}

	public void setDirty(int dirty) {
		this.dirty = dirty;
	}


	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	


}
