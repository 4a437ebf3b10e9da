/*
 * A RawContact that also carries a display name and two parallel arrays of phone types and
 * numbers, and can be sent as a Parcelable. writeToParcel writes the RawContact fields first and
 * then its own fields. CREATOR reads the RawContact fields itself, in its order, so it must stay
 * in step with RawContact's writeToParcel as well as with the fields written here. A null array is
 * written as length -1 and read back as null.
 */
package com.chinamobile.icontacts.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;

public class CapacityContact extends RawContact {

	public static final Parcelable.Creator<CapacityContact> CREATOR = new Parcelable.Creator<CapacityContact>() {
        @Override
		public CapacityContact createFromParcel(Parcel source) {
			CapacityContact cc = new CapacityContact();

			cc.setHasPhoto(source.readInt());
			cc.setContactId(source.readLong());
			cc.setRawContactId(source.readLong());
			cc.setName(source.readString());

			// These are unchecked casts. The mobile, email and group sets must have been written
			// as serialized HashSets, or a ClassCastException follows.
			cc.setMobile((HashSet<String>) source.readSerializable());
			cc.setEmail((HashSet<String>) source.readSerializable());
			cc.setGroups((HashSet<String>) source.readSerializable());

			int contentBytesLen = source.readInt();
			// A length of -1 marks null data. Any other value sets the size of the array that
			// readByteArray fills.
			if (contentBytesLen == -1) {
				cc.setData(null);
			} else {
				byte[] contentBytes = new byte[contentBytesLen];
				source.readByteArray(contentBytes);
				cc.setData(contentBytes);
			}

			cc.displayName = source.readString();

			int type_size = source.readInt();
			// -1 means phoneType was null when written, so the field is left null.
			if (type_size == -1) {
				// do nothing
			} else {
				cc.phoneType = new String[type_size];
				source.readStringArray(cc.phoneType);
			}

			int number_size = source.readInt();
			// Same -1 rule as phoneType, for the number array.
			if (number_size == -1) {
				// do nothing
			} else {
				cc.phoneNumber = new String[number_size];
				source.readStringArray(cc.phoneNumber);
			}

			return cc;
		}

        @Override
		public CapacityContact[] newArray(int size) {
			return new CapacityContact[size];
		}
	};
	
    private String displayName;
    
    private String[] phoneType;
    
    private String[] phoneNumber;
    
    public CapacityContact() {}
    
    public CapacityContact(String displayName, String[] phoneType, String[] phoneNumber) {
        this.displayName = displayName;
        this.phoneType = phoneType;
        this.phoneNumber = phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String[] getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String[] phoneType) {
        this.phoneType = phoneType;
    }

    public String[] getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String[] phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Uses only displayName and the two arrays, not the mobile set. Objects that equals treats as
     * equal still get equal hashes, because equals compares all three of these.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((phoneNumber == null) ? 0 : Arrays.hashCode(phoneNumber));
        result = prime * result + ((phoneType == null) ? 0 : Arrays.hashCode(phoneType));
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CapacityContact other = (CapacityContact) obj;
        // Two objects are equal when displayName, the mobile set, and both arrays all match.
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        if (getMobile() != null) {
            if (other.getMobile() == null) {
                return false;
            }else if(!getMobile().equals(other.getMobile())){
                return false;
            }
        }else if(other.getMobile() != null){
            return false;
        }
        // Arrays.equals compares element by element in order, and treats two null arrays as equal.
        // The same numbers in a different order make two contacts unequal.
        if((!Arrays.equals(phoneNumber, other.phoneNumber))) {
            return false;
        }else if((!Arrays.equals(phoneType, other.phoneType))) {
            return false;
        }
        return true;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields go first because CREATOR reads them before displayName and the
        // arrays.
        super.writeToParcel(out, flags);
        out.writeString(displayName);
        if (phoneType == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(phoneType.length);
            out.writeStringArray(phoneType);
        }
        if (phoneNumber == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(phoneNumber.length);
            out.writeStringArray(phoneNumber);
        }
    }
    
}
