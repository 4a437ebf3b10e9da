/*
 * Event entry of a contact: the start date is stored as an unchecked string in the inherited value
 * field, next to a label.
 */
package com.chinamobile.icontracts.im.sync.model;

public class EventKind extends DataKind {
    
    String label;

    public EventKind() {
    }
    
    public String getStartDate() {
        return this.value;
    }

    public void setStartDate(String startDate) {
        this.value = startDate;
    }
    
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
