/*
 * Identity entry of a contact: the identity string goes in the value field inherited from
 * DataKind, and the content item type and namespace are kept in fields of their own.
 */
package com.chinamobile.icontracts.im.sync.model;

public class IdentityKind extends DataKind {
    String contentItemType;
    String namespace;

    public IdentityKind() {    
    }
    
    public String getContentItemType() {
        return contentItemType;
    }

    /**
     * Reads the same inherited value field that the other entry kinds use for their main data.
     */
    public String getIdentity() {
        return value;
    }
    
    public void setIdentity(String identity) {
        this.value = identity;
    }

    public void setContentItemType(String contentItemType) {
        this.contentItemType = contentItemType;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
