/*
 * Email entry of a contact: the address is kept in the value field inherited from DataKind, and
 * the label is kept separately.
 */
package com.chinamobile.icontracts.im.sync.model;

public class EmailKind extends DataKind {
    String label;
 
    public EmailKind() {    
    }
    
    public String getAddress() {
        return this.value;
    }

    public void setAddress(String address) {
        this.value = address;
    }
    
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    

}
