/*
 * Declares the contact operations the sync code uses: group lookup and creation, finding changed
 * contacts, loading raw contacts, and writing state back. It also holds a lazily created singleton
 * whose concrete subclass is chosen by the platform API level. Callers get the object through
 * getInstance and then call the abstract methods on it, so the same subclass instance serves every
 * later call.
 */
package com.chinamobile.icontracts.im.sync.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Build;
import android.os.RemoteException;

import com.chinamobile.icontracts.im.sync.model.Auth;
import com.chinamobile.icontracts.im.sync.model.RawContact;
import com.chinamobile.icontracts.im.sync.platform.VCardProperty;

import java.util.List;

abstract public class ContactAccessor {
    
    abstract public long ensureSampleGroupExists(Context context, String groupSource);
    
    abstract public String getGroupName(ContentResolver cr, long goupId);
    
    abstract public List<RawContact> getDirtyContacts(ContentResolver resolver);
    
    abstract public RawContact getRawContact(ContentResolver resolver, long rawId);
    
    abstract public void updateStates(ContentResolver resolver,
            VCardProperty property, Auth auth) throws RemoteException,
            OperationApplicationException;
    
    abstract public RawContact loadContact(ContentResolver resolver, long rawId);
    
    abstract public List<RawContact> loadContacts(ContentResolver resolver, int flag, Auth auth);
    
    abstract public void loadContact(ContentResolver resolver, RawContact contact);
    
    abstract public void updateContacts(Context context, VCardProperty property);
    
    /**
     * Cached accessor; it stays null until a call to getInstance succeeds.
     */
    private static ContactAccessor sInstance;

    /**
     * On the first call it reads the API level, loads the matching subclass by name and creates it
     * with its no-argument constructor; later calls return the cached object.
     */
    static public ContactAccessor getInstance() {
        if (sInstance == null) {
            Class<? extends ContactAccessor> accessorClass;
            String accessorClassName;
            // The level arrives as a string, so "4" selects ContactAccessorSdk3_4 while "5" or any
            // higher value selects ContactAccessorSdk5.
            int version = Integer.parseInt(Build.VERSION.SDK);
            if (version < 5) {
                accessorClassName =
                    "com.chinamobile.icontracts.im.sync.data.ContactAccessorSdk3_4";
            } else {
                accessorClassName =
                    "com.chinamobile.icontracts.im.sync.data.ContactAccessorSdk5";
            }
            // A missing class, a class that does not extend ContactAccessor, or a failing
            // constructor is rethrown as IllegalStateException; sInstance then remains null, so
            // the next call tries again.
            try {
                accessorClass =
                    Class.forName(accessorClassName).asSubclass(ContactAccessor.class);
                sInstance = accessorClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }
    
}
