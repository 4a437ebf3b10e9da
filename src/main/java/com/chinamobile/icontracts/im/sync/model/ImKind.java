package com.chinamobile.icontracts.im.sync.model;

/**
 * Instant messaging address; the address is in value, the protocol (1 MSN, 4 QQ, as the
 * platform's Im.PROTOCOL codes) beside the type.
 */
public class ImKind extends DataKind {

	int protocol;

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
}
