/*
 * Phone entry of a contact: the number is kept as a string in the inherited value field, and the
 * label is kept separately.
 */
package com.chinamobile.icontracts.im.sync.model;

public class PhoneKind extends DataKind {
    
    String label;

    public PhoneKind() {    
    }
    
    public String getNumber() {
        return value;
    }

    public void setNumber(String number) {
        this.value = number;
    }
    
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
