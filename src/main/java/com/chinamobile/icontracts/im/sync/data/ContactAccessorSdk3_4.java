/*
 * Provides the accessor that getInstance picks for API levels below 5. Every method here returns
 * null or 0, or does nothing, so callers on those devices get no contacts, no group id and no
 * group name, and no contact data is written.
 */
package com.chinamobile.icontracts.im.sync.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.chinamobile.icontracts.im.sync.model.Auth;
import com.chinamobile.icontracts.im.sync.model.RawContact;
import com.chinamobile.icontracts.im.sync.platform.VCardProperty;

import java.util.List;

public class ContactAccessorSdk3_4 extends ContactAccessor {

    /**
     * This overload takes only a resolver and is not declared in ContactAccessor, so it can be
     * reached only through this type; it returns null.
     */
    public List<RawContact> loadContacts(ContentResolver contentResolver) {
        return null;
    }

    /**
     * Always reports 0 as the group id, whatever source is passed.
     */
    @Override
    public long ensureSampleGroupExists(Context context, String groupSource) {
        return 0;
    }

    /**
     * Returns null rather than an empty list, so callers that iterate the result must check for
     * null first.
     */
    @Override
    public List<RawContact> getDirtyContacts(ContentResolver cr) {
        return null;
    }

    @Override
    public RawContact getRawContact(ContentResolver cr, long rawId) {
        return null;
    }

    /**
     * Updates nothing and never throws the declared RemoteException or
     * OperationApplicationException.
     */
    @Override
    public void updateStates(ContentResolver resolver, VCardProperty property,
            Auth auth) throws RemoteException, OperationApplicationException {
        
    }

    @Override
    public void updateContacts(Context context, VCardProperty property) {
        
    }

    @Override
    public String getGroupName(ContentResolver contentResolver, long goupId) {
        return null;
    }

    @Override
    public List<RawContact> loadContacts(ContentResolver contentResolver,
            int flag, Auth auth) {
        return null;
    }

    @Override
    public RawContact loadContact(ContentResolver contentResolver,
            long rawContactId) {
        return null;
    }

    /**
     * Leaves the passed contact exactly as it was given.
     */
    @Override
    public void loadContact(ContentResolver contentResolver, RawContact contact) {
    }

    
    
    
}
