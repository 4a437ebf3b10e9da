package com.chinamobile.icontracts.im.sync.model;

/**
 * Group membership; the group's row id on the phone and its title, which is what is synced
 * (X-GID).
 */
public class GroupMembershipKind extends DataKind {

	long groupId = -1;
	String groupSource;

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getGroupSource() {
		return groupSource;
	}

	public void setGroupSource(String groupSource) {
		this.groupSource = groupSource;
	}
}
