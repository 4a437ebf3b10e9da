/*
 * Turns a synced RawContact model into ContentProviderOperations on the platform contacts provider
 * and collects them in a shared BatchOperation; nothing is applied here. An instance is bound
 * either to a new raw contact, whose insert it queues at construction and which later data rows
 * point back to by batch index, or to an existing raw contact id that is written directly into
 * each row. Each add method reuses one ContentValues buffer: it clears the buffer, fills it for
 * one data kind and queues an insert. The static addContact, updateContact and deleteContact drive
 * the whole flow, and addOperation fixes the order in which the kinds are queued. Every URI can be
 * tagged as a sync-adapter call.
 */
package com.chinamobile.icontracts.im.sync.platform;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Identity;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.chinamobile.icontracts.im.sync.model.EmailKind;
import com.chinamobile.icontracts.im.sync.model.EventKind;
import com.chinamobile.icontracts.im.sync.model.GroupMembershipKind;
import com.chinamobile.icontracts.im.sync.model.IdentityKind;
import com.chinamobile.icontracts.im.sync.model.ImKind;
import com.chinamobile.icontracts.im.sync.model.NoteKind;
import com.chinamobile.icontracts.im.sync.model.OrganizationKind;
import com.chinamobile.icontracts.im.sync.model.PhoneKind;
import com.chinamobile.icontracts.im.sync.model.RawContact;
import com.chinamobile.icontracts.im.sync.model.RelationKind;
import com.chinamobile.icontracts.im.sync.model.SipAddressKind;
import com.chinamobile.icontracts.im.sync.model.StructuredNameKind;
import com.chinamobile.icontracts.im.sync.model.StructuredPostalKind;
import com.chinamobile.icontracts.im.sync.model.WebsiteKind;
import com.chinamobile.icontracts.im.sync.util.HttpUtils;

import java.util.List;

/**
 * Class for managing contacts sync related operations
 */
public class ContactOperations {

    /**
     * Scratch buffer shared by every add and update method. Each method clears it before filling
     * it, so keys from the previous row or kind never carry into the next operation, and an
     * instance has only one row in progress at a time.
     */
    private final ContentValues mValues;
    /**
     * Read only by addProfileAction, which loads its two string resources through it.
     */
    private final Context mContext;

    /**
     * Receives every operation in the order it is queued. mBackReference is an index into this
     * batch, so the data rows for a new contact must be queued into the same batch after its raw
     * contact insert.
     */
    private final BatchOperation mBatchOperation;
    /**
     * Raw contact id written into each data row when updating an existing contact; for a new
     * contact it stays 0 and is not read.
     */
    private long mRawContactId;
    /**
     * Selects how addInsertOp links a data row to its raw contact: by a batch back reference when
     * true, by the literal mRawContactId when false.
     */
    private boolean mIsNewContact;
    /**
     * When true, every URI built by this instance carries the caller-is-sync-adapter query
     * parameter.
     */
    private boolean mIsSyncOperation;
    /**
     * Starts true and is cleared by the first addInsertOp or addUpdateOp, so only the first data
     * operation this instance queues is a yield point. The raw contact insert in the new-contact
     * constructor sets its own yield flag and does not consume this one.
     */
    private boolean mIsYieldAllowed;
    /**
     * Batch index of this contact's raw contact insert, read before that insert is added. Example:
     * if the batch already holds 5 operations, this becomes 5 and the insert lands at index 5.
     */
    private int mBackReference;

    /**
     * Returns an instance of ContactOperations instance for adding new contact
     * to the platform.
     *
     * @param context the context
     * @param userId the server id of the contact
     * @param accountName the account the contact belongs to
     * @param isSyncOperation if the request is initiated from SyncAdapter
     * @param batchOperation instance of BatchOperation to collect the operations
     * @return instance of ContactOperations
     */
    public static ContactOperations createNewContact(Context context,
            long userId, String accountName, boolean isSyncOperation, BatchOperation batchOperation) {
        // Delegates to the five-argument constructor, which queues the raw contact insert at once,
        // so the returned instance is ready for add calls.
        return new ContactOperations(context, userId, accountName, isSyncOperation, batchOperation);
    }

    /**
     * Returns an instance of ContactOperations for updating existing contact
     * in the platform
     * @param context the context
     * @param rawContactId the unique id of the raw contact
     * @param isSyncOperation if the request is initiated from SyncAdapter
     * @param batchOperation instance of BatchOperation to collect the operations
     * @return instance of ContactOperations
     */
    public static ContactOperations updateExistingContact(Context context,
            long rawContactId, boolean isSyncOperation, BatchOperation batchOperation) {
        // Queues nothing; it only records the raw contact id that every later data row will carry.
        return new ContactOperations(context, rawContactId, isSyncOperation, batchOperation);
    }

    /**
     * Returns an instance of ContactOperations
     * @param context the context
     * @param isSyncOperation if the request is initiated from SyncAdapter
     * @param batchOperation instance of the BatchOperation to collect contact
     *            operations
     */
    public ContactOperations(Context context, boolean isSyncOperation,
            BatchOperation batchOperation) {
        // Common setup for both specialised constructors. The buffer starts empty, and the first
        // data operation is allowed to yield.
        mValues = new ContentValues();
        mIsYieldAllowed = true;
        mIsSyncOperation = isSyncOperation;
        mContext = context;
        mBatchOperation = batchOperation;
    }

    /**
     * Creates an instance of ContactOperation class for adding a new
     * contact to the raw contacts
     *
     * @param context the context
     * @param userId the server id of the new raw contact
     * @param accountName the account the contact belongs to
     * @param isSyncOperation if the request is initiated from SyncAdapter
     * @param batchOperation instance of BatchOperation to save the operation
     */
    public ContactOperations(Context context, long userId,
            String accountName, boolean isSyncOperation, BatchOperation batchOperation) {
        // The common setup must run first, because mBatchOperation is read on the next line.
        this(context, isSyncOperation, batchOperation);
        // The size is read before the add on the last line of this constructor, so the index names
        // exactly the raw contact insert queued here.
        mBackReference = mBatchOperation.size();
        mIsNewContact = true;
        mValues.put(RawContacts.SOURCE_ID, userId);
        mValues.put(RawContacts.ACCOUNT_TYPE, "com.example.android.samplesync");
        mValues.put(RawContacts.ACCOUNT_NAME, accountName);
        if (accountName == null) {
            mValues.clear();
        }
        // Targets RawContacts rather than Data and passes yield true directly, leaving
        // mIsYieldAllowed set for the first data row.
        Builder builder = newInsertCpo(RawContacts.CONTENT_URI,
                mIsSyncOperation, true).withValues(mValues);
        // From here on, every data row queued by addInsertOp resolves its RAW_CONTACT_ID from the
        // result of this operation.
        mBatchOperation.add(builder.build());
    }

    /**
     * Creates an instance of ContactOperation class for updating an existing
     * contact in the raw contacts
     *
     * @param context the context
     * @param rawContactId the id of the raw contact to update
     * @param isSyncOperation if the request is initiated from SyncAdapter
     * @param batchOperation instance of BatchOperation to save the operation
     */
    public ContactOperations(Context context, long rawContactId,
            boolean isSyncOperation, BatchOperation batchOperation) {
        this(context, isSyncOperation, batchOperation);
        // With mIsNewContact false, addInsertOp writes mRawContactId into each row instead of
        // using a back reference.
        mIsNewContact = false;
        mRawContactId = rawContactId;
    }

    /**
     * Adds a contact name
     * @param name contact name
     */
    public ContactOperations addName(StructuredNameKind name) {
        // Each non-empty field also sets MIMETYPE, so the row gets a type only when at least one
        // name field is present. If every field is empty the buffer stays empty and no name row is
        // queued.
        mValues.clear();

        if (!TextUtils.isEmpty(name.getValue())) {
            mValues.put(StructuredName.DISPLAY_NAME, name.getValue());
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        // A present middle name is joined in front of the given name with no separator and stored
        // as GIVEN_NAME. For example, middle "A" and given "B" become "AB"; no middle-name column
        // is written.
        if (!TextUtils.isEmpty(name.getGivenName())) {
            if (!TextUtils.isEmpty(name.getMiddleName())) {
                StringBuilder builder = new StringBuilder();
                builder.append(name.getMiddleName());
                builder.append(name.getGivenName());
                mValues.put(StructuredName.GIVEN_NAME, builder.toString());
            } else {
                mValues.put(StructuredName.GIVEN_NAME, name.getGivenName());
            }

            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(name.getFamilyName())) {
            mValues.put(StructuredName.FAMILY_NAME, name.getFamilyName());
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(name.getPrefix())) {
            mValues.put(StructuredName.PREFIX, name.getPrefix());
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(name.getSuffix())) {
            mValues.put(StructuredName.SUFFIX, name.getSuffix());
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(name.getPhoneticGivenName())) {
            mValues.put(StructuredName.PHONETIC_GIVEN_NAME, name.getPhoneticGivenName());
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(name.getPhoneticMiddleName())) {
            mValues.put(StructuredName.PHONETIC_MIDDLE_NAME, name.getPhoneticMiddleName());
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(name.getPhoneticFamilyName())) {
            mValues.put(StructuredName.PHONETIC_FAMILY_NAME, name.getPhoneticFamilyName());
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        // The name row is queued before the nickname, so the two end up as separate data rows.
        if (mValues.size() > 0) {
            addInsertOp();
        }

        // The nickname is checked on its own, so it is queued even when no name row was.
        if (!TextUtils.isEmpty(name.getNickName())) {
            addNickname(name);
        }

        return this;

    }

    /**
     * Adds a contact nickname
     * @param name contact name holding the nickname
     */
    public ContactOperations addNickname(StructuredNameKind name) {
        // DATA1 is the Nickname.NAME column. This method does no emptiness check itself; addName
        // checks the nickname before calling it.
        mValues.clear();

        mValues.put(ContactsContract.Data.DATA1, name.getNickName());
        mValues.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);

        if (mValues.size() > 0) {
            addInsertOp();
        }

        return this;
    }

    /**
     * Adds contact emails
     * @param emails contact emails
     */
    public ContactOperations addEmail(List<EmailKind> emails) {
        // An empty list queues nothing, and a null list throws on isEmpty. Entries with an empty
        // address are skipped, and every other entry becomes its own insert.
        if (!emails.isEmpty()) {
            int size = emails.size();
            for (int i = 0; i < size; i++) {
                EmailKind email  = emails.get(i);

                mValues.clear();
                if (!TextUtils.isEmpty(email.getAddress())) {
                    // DATA1 and DATA2 are the Email.ADDRESS and Email.TYPE columns.
                    mValues.put(ContactsContract.Data.DATA1, email.getAddress());
                    mValues.put(ContactsContract.Data.DATA2, email.getType());
                    mValues.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);

                    addInsertOp();
                }
            }
        }

        return this;
    }

    /**
     * Adds contact events
     * @param events contact events
     */
    public ContactOperations addEvent(List<EventKind> events) {
        if (!events.isEmpty()) {
            int size = events.size();
            for (int i = 0; i < size; i++) {
                EventKind event = events.get(i);

                mValues.clear();
                if (!TextUtils.isEmpty(event.getValue())) {
                    // DATA1 is Event.START_DATE and DATA2 is Event.TYPE; the value is stored as
                    // given, with no date parsing.
                    mValues.put(ContactsContract.Data.DATA1, event.getValue());
                    mValues.put(ContactsContract.Data.DATA2, event.getType());
                    mValues.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }

        return this;
    }

    /**
     * Adds contact identities
     * @param identitys contact identities
     */
    public ContactOperations addIdentity(List<IdentityKind> identitys) {
        if (!identitys.isEmpty()) {
            int size = identitys.size();
            for (int i = 0; i < size; i++) {
                IdentityKind identity = identitys.get(i);

                mValues.clear();
                if (!TextUtils.isEmpty(identity.getValue())) {
                    mValues.put(ContactsContract.Data.DATA1, identity.getValue());
                    // The namespace is optional and goes into DATA2 (Identity.NAMESPACE) only when
                    // present. Otherwise the row holds just the identity and the mimetype.
                    if (!TextUtils.isEmpty(identity.getNamespace())) {
                        mValues.put(ContactsContract.Data.DATA2, identity.getNamespace());
                    }
                    mValues.put(ContactsContract.Data.MIMETYPE, Identity.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }

        return this;
    }

    /**
     * Adds contact instant messaging addresses
     * @param ims contact IM addresses
     */
    public ContactOperations addIm(List<ImKind> ims) {
        if (!ims.isEmpty()) {
            int size = ims.size();
            for (int i = 0; i < size; i++) {
                ImKind im = ims.get(i);

                mValues.clear();
                if (!TextUtils.isEmpty(im.getValue())) {
                    mValues.put(ContactsContract.Data.DATA1, im.getValue());
                    // DATA5 is the Im.PROTOCOL column, so the kind's type is stored as the IM
                    // protocol rather than in Im.TYPE (DATA2).
                    mValues.put(ContactsContract.Data.DATA5, im.getType());
                    mValues.put(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }

        return this;
    }

    /**
     * Adds contact notes
     * @param notes contact notes
     */
    public ContactOperations addNote(List<NoteKind> notes) {
        if (!notes.isEmpty()) {
            int size = notes.size();
            for (int i = 0; i < size; i++) {
                NoteKind note = notes.get(i);

                mValues.clear();
                if (!TextUtils.isEmpty(note.getValue())) {
                    mValues.put(ContactsContract.Data.DATA1, note.getValue());
                    // Note.MIMETYPE names the same mimetype column as Data.MIMETYPE, and DATA1 is
                    // Note.NOTE.
                    mValues.put(ContactsContract.CommonDataKinds.Note.MIMETYPE, Note.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }

        return this;
    }

    /**
     * Adds contact organizations
     * @param organizations contact organizations
     */
    public ContactOperations addOrganization(List<OrganizationKind> organizations) {
        if (!organizations.isEmpty()) {
            int size = organizations.size();
            for (int i = 0; i < size; i++) {
                OrganizationKind organization = organizations.get(i);

                mValues.clear();
                // The company name gates the row, so an organization with only a title or
                // department queues nothing. Every other column is added only when non-empty.
                if (!TextUtils.isEmpty(organization.getCompany())) {  
                    // DATA1 is the Organization.COMPANY column.
                    mValues.put(ContactsContract.Data.DATA1, organization.getCompany());
                    mValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                    if (!TextUtils.isEmpty(organization.getLabel())) {
                        mValues.put(Organization.LABEL, organization.getLabel());
                    }

                    if (!TextUtils.isEmpty(organization.getTitle())) {
                        mValues.put(Organization.TITLE, organization.getTitle());
                    }

                    if (!TextUtils.isEmpty(organization.getDepartment())) {
                        mValues.put(Organization.DEPARTMENT,organization.getDepartment());
                    }

                    if (!TextUtils.isEmpty(organization.getJobDescription())) {
                        mValues.put(Organization.JOB_DESCRIPTION, organization.getJobDescription());
                    }

                    if (!TextUtils.isEmpty(organization.getSymbol())) {
                        mValues.put(Organization.SYMBOL, organization.getSymbol());
                    }

                    if (!TextUtils.isEmpty(organization.getPhoneticName())) {
                        mValues.put(Organization.PHONETIC_NAME, organization.getPhoneticName());
                    }

                    if (!TextUtils.isEmpty(organization.getOfficeLocation())) {
                        mValues.put(Organization.OFFICE_LOCATION, organization.getOfficeLocation());
                    }

                    if (!TextUtils.isEmpty(organization.getPhoneticNameStyle())) {
                        // Written under a literal column name rather than a ContactsContract
                        // constant.
                        mValues.put("phonetic_name_style", organization.getPhoneticNameStyle());
                    }
                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }

        return this;
    }

    /**
     * Adds contact relations
     * @param relations contact relations
     */
    public ContactOperations addRelation(List<RelationKind> relations) {
        if (!relations.isEmpty()) {
            int size = relations.size();
            for (int i = 0; i < size; i++) {
                RelationKind relation = relations.get(i);

                mValues.clear();
                if (!TextUtils.isEmpty(relation.getValue())) {
                    // DATA1 and DATA2 are Relation.NAME and Relation.TYPE.
                    mValues.put(ContactsContract.Data.DATA1, relation.getValue());
                    mValues.put(ContactsContract.Data.DATA2, relation.getType());
                    mValues.put(ContactsContract.Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }

        return this;
    }

    /**
     * Adds contact SIP addresses
     * @param sipKinds contact SIP addresses
     */
    public ContactOperations addSipAddress(List<SipAddressKind> sipKinds) {
        if (!sipKinds.isEmpty()) {
            int size = sipKinds.size();
            for (int i = 0; i < size; i++) {
                SipAddressKind sipKind = sipKinds.get(i);

                mValues.clear();
                if (!TextUtils.isEmpty(sipKind.getValue())) {
                    // DATA1 and DATA2 are SipAddress.SIP_ADDRESS and SipAddress.TYPE.
                    mValues.put(ContactsContract.Data.DATA1, sipKind.getValue());
                    mValues.put(ContactsContract.Data.DATA2, sipKind.getType());
                    mValues.put(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }

        return this;
    }

    /**
     * Adds contact postal addresses
     * @param sps contact postal addresses
     */
    public ContactOperations addStructuredPostal(List<StructuredPostalKind> sps) {
        if (!sps.isEmpty()) {
            int size = sps.size();
            for (int i = 0; i < size; i++) {
                StructuredPostalKind sp = sps.get(i);

                // Unlike the other kinds, no field gates this row. TYPE and MIMETYPE are always
                // put, so every list entry queues an insert even when all of its address fields
                // are empty.
                mValues.clear();
                if (!TextUtils.isEmpty(sp.getValue())) {
                    // DATA1 is StructuredPostal.FORMATTED_ADDRESS; the structured parts below are
                    // stored beside it, each only when non-empty.
                    mValues.put(ContactsContract.Data.DATA1, sp.getValue());
                }

                if (!TextUtils.isEmpty(sp.getLabel())) {
                    mValues.put(StructuredPostal.LABEL, sp.getLabel());
                }

                if (!TextUtils.isEmpty(sp.getStreet())) {
                    mValues.put(StructuredPostal.STREET, sp.getStreet());
                }

                if (!TextUtils.isEmpty(sp.getPobox())) {
                    mValues.put(StructuredPostal.POBOX, sp.getPobox());
                }

                if (!TextUtils.isEmpty(sp.getNeighborhood())) {
                    mValues.put(StructuredPostal.NEIGHBORHOOD, sp.getNeighborhood());
                }

                if (!TextUtils.isEmpty(sp.getCity())) {
                    mValues.put(StructuredPostal.CITY, sp.getCity());
                }

                if (!TextUtils.isEmpty(sp.getRegion())) {
                    mValues.put(StructuredPostal.REGION, sp.getRegion());
                }

                if (!TextUtils.isEmpty(sp.getPostcode())) {
                    mValues.put(StructuredPostal.POSTCODE, sp.getPostcode());
                }

                if (!TextUtils.isEmpty(sp.getCountry())) {
                    mValues.put(StructuredPostal.COUNTRY, sp.getCountry());
                }
                mValues.put(StructuredPostal.TYPE, sp.getType());
                mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                if (mValues.size() > 0) {
                    addInsertOp();
                }
            }
        }

        return this;
    }

    /**
     * Adds contact websites
     * @param websites contact websites
     */
    public ContactOperations addWebsite(List<WebsiteKind> websites) {
        if (!websites.isEmpty()) {
            int size = websites.size();
            for (int i = 0; i < size; i++) {
                WebsiteKind website = websites.get(i);

                mValues.clear();
                if (!TextUtils.isEmpty(website.getUrl())) {
                    // DATA1 and DATA2 are Website.URL and Website.TYPE; an entry with an empty URL
                    // is skipped.
                    mValues.put(ContactsContract.Data.DATA1, website.getUrl());
                    mValues.put(ContactsContract.Data.DATA2, website.getType());
                    mValues.put(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }

        return this;
    }


    /**
     * Adds phone numbers
     * @param phones contact phone numbers
     */
    public ContactOperations addPhone(List<PhoneKind> phones) {
        if (!phones.isEmpty()) {
            int size = phones.size();
            for (int i = 0; i < size; i++) {
                PhoneKind phone  = phones.get(i);

                //number cannot be null
                mValues.clear();
                if (!TextUtils.isEmpty(phone.getNumber())) {
                    // DATA1 and DATA2 are the Phone.NUMBER and Phone.TYPE columns.
                    mValues.put(ContactsContract.Data.DATA1, phone.getValue());
                    mValues.put(ContactsContract.Data.DATA2, phone.getType());
                    mValues.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }
        return this;
    }

    /**
     * Adds group memberships
     * @param groupMemberships contact group memberships; a group id of -1 is skipped
     */
    public ContactOperations addGroupMembership(List<GroupMembershipKind> groupMemberships) {
        if (!groupMemberships.isEmpty()) {
            int size = groupMemberships.size();
            for (int i = 0; i < size; i++) {
                GroupMembershipKind gm  = groupMemberships.get(i);

                mValues.clear();
                // A group id of -1 is skipped. Any other id, including 0, is written as
                // GROUP_ROW_ID, one row per membership.
                if (gm.getGroupId() != -1) {
                    mValues.clear();
                    mValues.put(GroupMembership.GROUP_ROW_ID, gm.getGroupId());
                    mValues.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);

                    if (mValues.size() > 0) {
                        addInsertOp();
                    }
                }
            }
        }
        return this;
    }

    /**
     * The image is fetched while the operations are being built. A null URL or a null download
     * result queues no photo row, and the rest of the contact's rows are unaffected.
     */
    public ContactOperations addAvatar(String avatarUrl) {
        if (avatarUrl != null) {
            byte[] contactPhoto = HttpUtils.downloadAvatar(avatarUrl);
            if (null != contactPhoto) {
                mValues.clear();
                // Photo.PHOTO is the blob column that holds the downloaded bytes.
                mValues.put(Photo.PHOTO, contactPhoto);
                mValues.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

                if (mValues.size() > 0) {
                    addInsertOp();
                }
            }
        }

        return this;
    }

    /**
     * A userId of 0 queues nothing. Otherwise the id goes into DATA1 and two resource strings into
     * DATA2 and DATA3.
     */
    public ContactOperations addProfileAction(long userId) {
        mValues.clear();
        if (userId != 0) {
            mValues.put(ContactsContract.Data.DATA1, userId);
            mValues.put(ContactsContract.Data.DATA2, mContext.getString(2131034117));
            mValues.put(ContactsContract.Data.DATA3, mContext.getString(2131034118));
            // A custom mimetype, so this row is told apart from the standard data kinds only by
            // this string.
            mValues.put(ContactsContract.Data.MIMETYPE,
                    "vnd.android.cursor.item/vnd.samplesyncadapter.profile");

            if (mValues.size() > 0) {
                addInsertOp();
            }
        }
        return this;
    }


    /**
     * Update contact's sourceId
     * @param serverContactId the contact's server id
     * @param rawContactUri the contact to update
     */
    public ContactOperations updateServerId(long serverContactId, Uri rawContactUri) {
        mValues.clear();
        mValues.put(RawContacts.SOURCE_ID, serverContactId);
        if (mValues.size() > 0) {
            addUpdateOp(rawContactUri);
        }
        return this;
    }

    /**
     * Updates contact email
     * @param email the new email address
     * @param existingEmail the existing email address to be updated
     * @param uri the person to update
     */
    public ContactOperations updateEmail(String email, String existingEmail, Uri uri) {
        // TextUtils.equals is null-safe: two nulls count as equal and queue nothing, while null
        // against a value counts as a change.
        if (!TextUtils.equals(existingEmail, email)) {
            mValues.clear();
            mValues.put(Email.DATA1, email);
            if (mValues.size() > 0) {
                addUpdateOp(uri);
            }
        }
        return this;
    }

    /**
     * Update phone number
     * @param existingNumber the existing phone number
     * @param number the new phone
     * @param uri the contact to update
     */
    public ContactOperations updatePhone(String existingNumber, String number,
            Uri uri) {
        // Compared with the same null-safe TextUtils.equals, so only a real change in the number
        // queues an operation.
        if (!TextUtils.equals(number, existingNumber)) {
            mValues.clear();
            mValues.put(Phone.NUMBER, number);
            if (mValues.size() > 0) {
                addUpdateOp(uri);
            }
        }
        return this;
    }


    /**
     * Update name; the display name takes precedence over first and last name
     * @param uri contact uri
     * @param existingFirstName contact's existing firstName
     * @param existingLastName contact's existing lastName
     * @param existingDisplayName contact's existing displayName
     * @param firstName new firstName
     * @param lastName new lastName
     * @param displayName new displayName
     */
    public ContactOperations updateName(Uri uri, String existingFirstName,
            String existingLastName, String existingDisplayName, String firstName, String lastName,
            String displayName) {
        mValues.clear();
        // A non-empty display name takes over, and first and last names are compared only when it
        // is empty. Example: display "" with first "Ann" against existing "Anne" puts only
        // GIVEN_NAME; display "Ann Lee" against an identical existing value puts nothing.
        if (TextUtils.isEmpty(displayName)) {
            if (!TextUtils.equals(existingFirstName, firstName)) {
                mValues.put(StructuredName.GIVEN_NAME, firstName);
            }

            if (!TextUtils.equals(existingLastName, lastName)) {
                mValues.put(StructuredName.FAMILY_NAME, lastName);
            }
        } else {
            if (!TextUtils.equals(existingDisplayName, displayName)) {
                mValues.put(StructuredName.DISPLAY_NAME, displayName);
            }
        }
        // Unchanged names leave the buffer empty, so no update is queued. The row is chosen by the
        // uri rather than by a raw contact id.
        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * Update the contact profile row
     * @param id the user id
     * @param uri the contact to update
     */
    public ContactOperations updateProfileAction(Integer id, Uri uri) {
        mValues.clear();
        mValues.put(ContactsContract.Data.DATA1, id);
        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * Update the dirty flag
     * @param isDirty the new flag value
     * @param uri the contact to update
     */
    public ContactOperations updateDirtyFlag(boolean isDirty, Uri uri) {
        // The boolean is stored as an integer, 1 for dirty and 0 for clean.
        final int flag = isDirty ? 1 : 0;
        mValues.clear();
        mValues.put(RawContacts.DIRTY, flag);
        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * Updates user's avatar
     * @param avatarUrl
     *            : the url of the user's new avatar
     * @param rawContactUri
     *            : the contact's photo row to update
     */
    public ContactOperations updateAvatar(String avatarUrl, Uri rawContactUri) {
        // Like addAvatar, a null URL or a null download result queues nothing.
        if (avatarUrl != null) {
            byte[] contactPhoto = HttpUtils.downloadAvatar(avatarUrl);
            if (null != contactPhoto) {
                mValues.clear();
                mValues.put(Photo.PHOTO, contactPhoto);
                mValues.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                if (mValues.size() > 0) {
                    addUpdateOp(rawContactUri);
                }
            }
        }
        return this;
    }

    /**
     * Adds an insert operation into the batch
     */
    private void addInsertOp() {
        // Phone.RAW_CONTACT_ID is the same raw_contact_id column as Data.RAW_CONTACT_ID, so this
        // ties the row to the existing raw contact.
        if (!mIsNewContact) {
            mValues.put(Phone.RAW_CONTACT_ID, mRawContactId);
        }
        Builder builder = newInsertCpo(Data.CONTENT_URI,
                mIsSyncOperation, mIsYieldAllowed).withValues(mValues);
        if (mIsNewContact) {
            // When the batch is applied, the provider fills RAW_CONTACT_ID with the id produced by
            // the operation at index mBackReference, which is the raw contact insert queued by the
            // constructor.
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, mBackReference);
        }
        // Cleared after use, so later operations from this instance do not yield and the contact's
        // rows stay together in one provider transaction.
        mIsYieldAllowed = false;
        mBatchOperation.add(builder.build());
    }

    /**
     * Adds an update operation into the batch
     */
    private void addUpdateOp(Uri uri) {
        // No raw contact id is added; the uri alone picks the row to update, and the flag is
        // consumed as in addInsertOp.
        Builder builder = newUpdateCpo(uri, mIsSyncOperation, mIsYieldAllowed)
                .withValues(mValues);
        mIsYieldAllowed = false;
        mBatchOperation.add(builder.build());
    }

    //=============================================================================
    // Static Operations
    //=============================================================================
    public static Builder newInsertCpo(Uri uri,
            boolean isSyncOperation, boolean isYieldAllowed) {
        // All three static factories route their URI through addCallerIsSyncAdapterParameter and
        // set the yield flag, so instance methods and the static contact helpers build operations
        // the same way.
        return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri, isSyncOperation))
                .withYieldAllowed(isYieldAllowed);
    }

    public static Builder newUpdateCpo(Uri uri,
            boolean isSyncOperation, boolean isYieldAllowed) {
        return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri, isSyncOperation))
                .withYieldAllowed(isYieldAllowed);
    }

    public static Builder newDeleteCpo(Uri uri,
            boolean isSyncOperation, boolean isYieldAllowed) {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri, isSyncOperation))
                .withYieldAllowed(isYieldAllowed);
    }

    private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
        // When true, appends caller_is_syncadapter=true. The contacts provider then does not mark
        // the changed raw contact dirty, and a delete removes rows outright instead of flagging
        // them deleted. When false, the uri is returned unchanged.
        return isSyncOperation ? uri.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }

    public static void addContact(Context context, RawContact contact, BatchOperation batchOperation) {
        // Passes a null account name and marks the call as a sync operation. The raw contact
        // insert is queued here, before addOperation queues any data row that points back to it.
        ContactOperations builder = ContactOperations.createNewContact(context, contact.getServerContactId(), null,
                true, batchOperation);

        addOperation(contact, builder);
    }

    public static void updateContact(Context context, RawContact contact, BatchOperation batchOperations) {
        // contact.getContactId() is used as the raw contact id, both for the rows inserted later
        // and for the delete selection below.
        ContactOperations builder = ContactOperations.updateExistingContact(context, contact.getContactId(), true, batchOperations);

        // Replaces rather than merges: every data row of the raw contact is deleted and all kinds
        // are then reinserted. The delete must be queued before addOperation so it runs first. The
        // update constructor queues nothing, so the delete is this contact's first operation in
        // the batch.
        Builder builderDelete = ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true));

        // The raw contact id is bound as a selection argument rather than concatenated into the
        // where clause.
        builderDelete.withSelection(ContactsContract.Data.RAW_CONTACT_ID+"=?", new String[]{String.valueOf(contact.getContactId())});

        batchOperations.add(builderDelete.build());

        addOperation(contact, builder);
    }

    public static void deleteContact(Context context, long rawContactId, BatchOperation batchOperations) {

        // Deletes the raw contact row itself by appending its id to the RawContacts URI. The sync
        // flag is true, so the provider removes it rather than marking it deleted, and the
        // operation is a yield point.
        Builder builderDelete = newDeleteCpo(ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, rawContactId), true, true);

        batchOperations.add(builderDelete.build());
    }

    /**
     * Fixes the order of the kinds in the batch, with the name row first, so the name row, when
     * present, carries the instance's yield flag. Every getter must return a non-null value, since
     * each add method reads it or calls isEmpty on it. The avatar, which may download, is queued
     * last.
     */
    public static void addOperation(RawContact contact, ContactOperations builder) {
        // Add name
        builder.addName(contact.getStructuredName());

        // Add Email
        builder.addEmail(contact.getEmails());

        // Add Event
        builder.addEvent(contact.getEvents());

        // Add GroupMembership
        builder.addGroupMembership(contact.getGroups());

        // Add Identity
        builder.addIdentity(contact.getIdentitys());

        // Add Im
        builder.addIm(contact.getIms());

        // Add Note
        builder.addNote(contact.getNotes());

        // Add Organization
        builder.addOrganization(contact.getOrganizations());

        // Add Relation
        builder.addRelation(contact.getRelations());

        // Add SipAddress
        builder.addSipAddress(contact.getSipAddress());

        // Add StructuredPostal
        builder.addStructuredPostal(contact.getStructuredPostals());

        // Add Phone
        builder.addPhone(contact.getPhones());

        // Add Website
        builder.addWebsite(contact.getWebsites());

        // Add Avatar
        builder.addAvatar(contact.getAvatarUrl());
    }

}
