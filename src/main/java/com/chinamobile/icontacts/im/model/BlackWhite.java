/*
 * Keeps a contact's phone numbers as a list of Address objects. The list is created on the first
 * addPhone call, and getPhone reads a number by index.
 */
package com.chinamobile.icontacts.im.model;

import java.util.ArrayList;
import java.util.List;

/** 
 * 功能：黑白名单Model
 */
public class BlackWhite extends SimpleContact {
    
    List<Address> mAddressList;

    public List<Address> getAddressList() {
        return mAddressList;
    }

    public void setAddressList(List<Address> mAddressList) {
        this.mAddressList = mAddressList;
    }
    
    public String getPhone() {
        if (mAddressList != null && mAddressList.size() > 0)
            return mAddressList.get(0).getValue();
        else return null;
    }
    
    /**
     * Returns null when there is no list or when index is at or past the end. A negative index is
     * not checked here and goes straight to List.get.
     */
    public String getPhone(int index) {
        if (mAddressList != null && index < mAddressList.size())
            return mAddressList.get(index).getValue();
        else
            return null;
    }
    
    public void addPhone(String mPhone) {
        if (mAddressList == null) mAddressList = new ArrayList<Address>();
        Address address = new Address();
        address.setValue(mPhone);
        // Each number added here gets address type 2.
        address.setType(2);
        mAddressList.add(address);
    }
    
}
