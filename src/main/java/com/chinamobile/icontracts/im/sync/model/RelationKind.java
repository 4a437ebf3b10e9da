package com.chinamobile.icontracts.im.sync.model;

/**
 * Relation entry; the related person's name is in value.
 */
public class RelationKind extends DataKind {

	public void setName(String name) {
		this.value = name;
	}
}
