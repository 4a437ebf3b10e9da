/*
 * Note entry whose text is held entirely in the value field inherited from DataKind.
 */
package com.chinamobile.icontracts.im.sync.model;

public class NoteKind extends DataKind {
    
    public NoteKind() {        
    }

    public String getNote() {
        return this.value;
    }

    public void setNote(String note) {
        this.value = note;
    }
}
