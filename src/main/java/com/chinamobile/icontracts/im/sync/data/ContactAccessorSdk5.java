/*
 * Reads and writes device contacts through the Android ContactsContract provider for a two-way
 * sync, leaving out raw contacts of the SIM and other filtered account types. On the outgoing
 * side, loadContacts either loads every live raw contact (getDirtyContacts), or for state 3
 * compares the raw contacts with a per-user sync-state table and tags each one ADD, REP or DEL
 * (loadContactsByState); loadContact fills a RawContact from its Data rows. On the incoming side,
 * updateContacts applies server adds, updates and deletes in batches and removes empty groups.
 * updateStates then rewrites the sync-state rows so the next comparison starts from the new
 * versions. builderSelection builds the id-list clauses that the comparison, state and group
 * queries share, and the ContactManager singleton supplies cancel checks and progress callbacks.
 */
package com.chinamobile.icontracts.im.sync.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.chinamobile.icontracts.im.sync.model.Auth;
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
import com.chinamobile.icontracts.im.sync.model.StructuredPostalKind;
import com.chinamobile.icontracts.im.sync.model.SyncAction;
import com.chinamobile.icontracts.im.sync.model.SyncStateInfo;
import com.chinamobile.icontracts.im.sync.model.WebsiteKind;
import com.chinamobile.icontracts.im.sync.platform.BatchOperation;
import com.chinamobile.icontracts.im.sync.platform.ContactManager;
import com.chinamobile.icontracts.im.sync.platform.ContactOperations;
import com.chinamobile.icontracts.im.sync.platform.VCardProperty;
import com.chinamobile.icontracts.im.sync.provider.SyncStateContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Sync Adapter 加强版
 * 
 */
public class ContactAccessorSdk5 extends ContactAccessor {

	// 需要过滤的手机通讯录账户
	String account_type1 = "com.anddroid.contacts.sim"; // SIM卡
	/**
	 * Account types whose raw contacts are excluded from the raw-contact queries; updateStates
	 * binds these four fields, in this order, to the four placeholders of selection.
	 */
	String account_type2 = "DeviceOnly";// 本地
	String account_type3 = "com.card.contacts";
	String account_type4 = "vnd.sec.contact.sim"; // 三星手机的SIM卡
	/**
	 * Suffix that builderSelection appends directly after an IN or NOT IN list. It keeps only rows
	 * not flagged deleted whose account type is null or none of the four filtered types, and it
	 * needs exactly four selection arguments.
	 */
	String selection = "AND( deleted=0 AND (account_type IS NULL OR (account_type<>? AND account_type<>? AND account_type<>? AND account_type<>?)))";

	private static UriMatcher macher;
	static {
		// Matches raw_contacts/<id> URIs with code 0, so updateContacts can pick the raw-contact
		// insert results out of a batch's returned URIs and skip all other URIs.
		macher = new UriMatcher(UriMatcher.NO_MATCH);
		macher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", 0);
	}

	HashMap<Long, SyncStateInfo> map;

	
	/**
	 * 查询未删除且不属于过滤账户的联系人：
	 * com.anddroid.contacts.sim SIM卡
	 * com.card.contacts
	 * vnd.sec.contact.sim 三星手机的 SIM卡
	 * @param cr
	 * @return
	 */
	@Override
	public List<RawContact> getDirtyContacts(ContentResolver cr) {

		List<RawContact> dirty = new ArrayList<RawContact>();

		// Same filter as selection, but with the account types inlined as quoted literals, so the
		// query below takes no selection arguments.
		final String SELECTION = "deleted=0 AND (account_type IS NULL OR (account_type<>'" + account_type1 + "' AND account_type<>'" + account_type2 + "' AND account_type<>'" + account_type3
				+ "' AND account_type<>'" + account_type4 + "'" + "))";

		final String[] PROJECTION = new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.DIRTY, RawContacts.DELETED, RawContacts.VERSION, RawContacts.ACCOUNT_TYPE,
				RawContacts.ACCOUNT_NAME };

		RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		// Only the first six projected columns are read below, by fixed indexes that follow
		// PROJECTION's order.
		Cursor c = cr.query(RawContacts.CONTENT_URI, PROJECTION, SELECTION, null, null);

		if (c != null && c.moveToFirst()) {
			List<RawContact> deleteContacts = new ArrayList<RawContact>();

			int column_raw_contact_id = 0;
			int column_server_id = 1;
			int column_dirty = 2;
			int column_deleted = 3;
			int column_version = 4;
			int column_account_type = 5;

			int value = 0;
			// max is the cursor's row count and serves as the progress total. value counts only
			// contacts actually added, so progress code 16 is reported after every tenth loaded
			// contact.
			int max = c.getCount();

			// Iteration ends at the last row or as soon as ContactManager reports a cancel; in
			// that case the returned list holds only the contacts loaded so far.
			do {
				long rawContactId = c.getLong(column_raw_contact_id);
				long serverContactId = c.getLong(column_server_id);
				boolean isDirty = (c.getInt(column_dirty) == 1);
				boolean isDeleted = (c.getInt(column_deleted) == 1);
				long version = c.getLong(column_version);
				String accountThype = c.getString(column_account_type);
				if (isDirty) {

				}

				if (isDeleted) {
					RawContact _deleteRawContact = new RawContact();
					_deleteRawContact.setContactId(rawContactId);
					_deleteRawContact.setServerContactId(serverContactId);
					_deleteRawContact.setDeleted(true);
					_deleteRawContact.setDirty(true);
					deleteContacts.add(_deleteRawContact);

				} else {
					// Each surviving row costs one more Data query through getRawContact and
					// loadContact, plus one group query per group membership.
					RawContact rawContact = getRawContact(cr, rawContactId);
					if (rawContact != null) {
						rawContact.setContactId(rawContactId);
						dirty.add(rawContact);
						value++;
						if (value % 10 == 0) {
							ContactManager.getInstance().onProgress(16, value, max);
						}
					}
				}
			} while (c.moveToNext() && !ContactManager.getInstance().isCancel());
		}
		if (c != null) {
			c.close();
		}

		return dirty;
	}

	/**
	 * 获得未同步以及已同步更新的通讯录联系人
	 * 
	 * @param cr
	 * @param rawContactId
	 * @return
	 */
	@Override
	public RawContact getRawContact(ContentResolver cr, long rawContactId) {
		// Delegates to loadContact, which returns a new RawContact carrying rawContactId together
		// with its Data rows.
		RawContact newRawContact = loadContact(cr, rawContactId);
		return newRawContact;
	}

	/**
	 * 根据同步状态同步指定的联系人;<br>
	 * 若state=3即同步加强版的联系人同步；<br>
	 * 否则即同步普通版的的联系人同步；
	 */
	@Override
	public List<RawContact> loadContacts(ContentResolver cr, int state, Auth auth) {
		// State 3 selects the comparison against stored sync state; any other value loads all live
		// contacts of the unfiltered accounts.
		return (state == 3) ? loadContactsByState(cr, auth) : getDirtyContacts(cr);
	}

	/**
	 * Compares live raw contacts with auth's user's sync-state rows using three queries. Example:
	 * state rows {1,2,3}, live contacts {2,3,4}. The first query (_id NOT IN(1,2,3)) yields 4 as
	 * ADD. The second (_id NOT IN(4)) yields 2 and 3, and 3 becomes REP if its VERSION differs
	 * from the stored one. The third (raw_contact_id NOT IN(4,2,3)) yields state row 1 as DEL.
	 */
	public List<RawContact> loadContactsByState(ContentResolver cr, Auth auth) {
		long start = System.currentTimeMillis();
		List<RawContact> dirty = new ArrayList<RawContact>();
		String selection = "AND( deleted=0 AND (account_type IS NULL OR (account_type<>? AND account_type<>? AND account_type<>? AND account_type<>?)))";
		StringBuilder mStringBuilder = new StringBuilder();
		ArrayList<Long> mStateIds = new ArrayList<Long>();
		// Local map from raw contact id to stored state. It is filled from the state table, read
		// by both the REP and DEL passes, and cleared before the Data rows are loaded.
		HashMap<Long, SyncStateInfo> map = new HashMap<Long, SyncStateInfo>();
		Cursor c = cr.query(SyncStateContract.SyncState.CONTENT_URI, new String[] { "raw_contact_id", "version", "server_id" }, "userid=?", new String[] { String.valueOf(auth
				.getUserId()) }, null);
		if (c != null && c.moveToFirst()) {
			do {
				long key = c.getLong(0);
				SyncStateInfo info = new SyncStateInfo();
				info.setContactId(key);
				info.setVersion(c.getInt(1));
				info.setServerContactId(c.getLong(2));
				map.put(key, info);
				mStateIds.add(key);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		// Produces _id NOT IN(...)AND( deleted=0 ...); the suffix begins with AND so it joins
		// directly onto the closing parenthesis.
		builderSelection(mStateIds, mStringBuilder, RawContacts._ID, selection, true);

		/* 查询手机通讯录中的联系人 */
		c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, mStringBuilder.toString(), new String[] { "com.anddroid.contacts.sim", "DeviceOnly", "com.card.contacts",
				"vnd.sec.contact.sim" }, null);

		// Every id returned here is recorded in mAddIds so the next query can exclude it. These
		// entries carry only state ADD and an id until the final load pass.
		ArrayList<Long> mAddIds = new ArrayList<Long>();
		if (c != null && c.moveToFirst()) {
			int column_raw_contact_id = 0;
			do {
				long rawContactId = c.getLong(column_raw_contact_id);
				RawContact rawContact = new RawContact();
				if (rawContact != null) {
					rawContact.setState(SyncAction.ADD);
					rawContact.setContactId(rawContactId);
					dirty.add(rawContact);
				}
				mAddIds.add(rawContactId);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		// Excluding the new ids leaves the live contacts that have a state row, because every live
		// contact without one was returned by the previous query.
		builderSelection(mAddIds, mStringBuilder, RawContacts._ID, selection, true);
		// 获得同步的联系人ID；
		c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.VERSION }, mStringBuilder.toString(), new String[] { "com.anddroid.contacts.sim",
				"DeviceOnly", "com.card.contacts", "vnd.sec.contact.sim" }, null);
		ArrayList<Long> mReplaceIds = new ArrayList<Long>();
		if (c != null && c.moveToFirst()) {
			int column_raw_contact_id = 0;
			int column_server_id = 1;
			int column_version = 2;
			do {
				long key = c.getLong(column_raw_contact_id);
				long serverId = c.getLong(column_server_id);
				int version = c.getInt(column_version);
				// Every id seen here goes into mReplaceIds, changed or not, because the DEL query
				// must exclude all contacts that are still present.
				mReplaceIds.add(key);
				SyncStateInfo info = map.get(key);
				Integer stateVersion = info.getVersion();
				// 版本不相同 联系人已更新
				if (stateVersion != null && stateVersion != version) {
					RawContact rawContact = new RawContact();
					if (rawContact != null) {
						rawContact.setState(SyncAction.REP);
						rawContact.setContactId(key);
						rawContact.setServerContactId(info.getServerContactId());
						dirty.add(rawContact);
					}
				}
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		// The union of new and still-present ids. State rows outside it belong to raw contacts
		// that were removed, marked deleted or moved into a filtered account.
		ArrayList<Long> mContactIds = new ArrayList<Long>();
		if (!mAddIds.isEmpty()) {
			mContactIds.addAll(mAddIds);
		}
		if (!mReplaceIds.isEmpty()) {
			mContactIds.addAll(mReplaceIds);
		}

		// No account suffix here: the clause is raw_contact_id NOT IN(...), and the user filter is
		// appended in the query below.
		builderSelection(mContactIds, mStringBuilder, "raw_contact_id", null, true);

		c = cr.query(SyncStateContract.SyncState.CONTENT_URI, new String[] { "raw_contact_id", "server_id" }, mStringBuilder.toString() + " and " + "userid" + "=?",
				new String[] { String.valueOf(auth.getUserId()) }, null);

		if (c != null && c.moveToFirst()) {
			int column_raw_contact_id = 0;
			do {
				long key = c.getLong(column_raw_contact_id);
				// The server id comes from the map built at the start, not from this cursor's
				// second column.
				SyncStateInfo info = map.get(key);
				RawContact rawContact = new RawContact();
				rawContact.setContactId(key);
				rawContact.setServerContactId(info.getServerContactId());
				rawContact.setState(SyncAction.DEL);
				dirty.add(rawContact);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		if (map != null && !map.isEmpty()) {
			map.clear();
		}
		int size = dirty.size();
		// Full Data is loaded only for ADD and REP entries, since DEL entries need only their ids.
		// A cancel stops the loop early and leaves later entries with just an id and a state.
		// Progress code 16 is reported at i = 0, 10, 20 and so on.
		for (int i = 0; i < size && !ContactManager.getInstance().isCancel(); i++) {
			RawContact raw = dirty.get(i);
			if (raw.getState() != SyncAction.DEL) {
				loadContact(cr, raw);
			}
			if (i % 10 == 0) {
				ContactManager.getInstance().onProgress(16, i, size);
			}
		}

		// Prints the elapsed milliseconds of the whole comparison and load to standard output.
		System.out.println(System.currentTimeMillis() - start + "");
		return dirty;
	}

	@Override
	public RawContact loadContact(ContentResolver contentResolver, long contactID) {
		// Wraps the id in a fresh RawContact, so the Data rows are appended to empty lists.
		RawContact rawContact = new RawContact();
		rawContact.setContactId(contactID);
		loadContact(contentResolver, rawContact);
		return rawContact;
	}

	@Override
	/**
	 * 读取联系人的所有数据
	 * @param contentResolver
	 * @param rawContact 联系人；
	 */
	public void loadContact(ContentResolver contentResolver, RawContact rawContact) {

		// Fetches every Data row of the raw contact with all columns. Rows are dispatched by
		// MIMETYPE, and rows of types not listed below are ignored.
		Cursor cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawContact.getContactId()) }, null);

		if (cur != null && cur.moveToFirst()) {

			// Phone's MIMETYPE, NUMBER and TYPE constants name the generic mimetype, data1 and
			// data2 columns, so columnData1 and columnData2 serve every kind below.
			int columnMimetype = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
			int columnData1 = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int columnData2 = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			do {

				String mimeType = cur.getString(columnMimetype);

				if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {

					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					EmailKind emailKind = new EmailKind();
					emailKind.setAddress(number);
					emailKind.setType(type);
					rawContact.getEmails().add(emailKind);

				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
					EventKind eventKind = new EventKind();
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					eventKind.setStartDate(number);
					eventKind.setType(type);
					rawContact.getEvents().add(eventKind);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
					/*
					 * 同步联系人的分组数据ContactsContract.CommonDataKinds.GroupMembership
					 * .CONTENT_ITEM_TYPE
					 */
					GroupMembershipKind groupKind = new GroupMembershipKind();
					// For group membership, data1 holds the group's row id. The membership is kept
					// only when getGroupName finds a non-deleted group with a non-empty title, and
					// that title is stored as the group source.
					groupKind.setGroupId(cur.getInt(columnData1));

					String groupName = getGroupName(contentResolver, groupKind.getGroupId());
					if (null != groupName && !groupName.equals("")) {
						groupKind.setGroupSource(groupName);
						rawContact.getGroups().add(groupKind);
					}
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE)) {
					/*
					 * 同步联系人的个人标识数据ContactsContract.CommonDataKinds.Identity
					 * .CONTENT_ITEM_TYPE
					 */
					IdentityKind identityKind = new IdentityKind();

					String identity = cur.getString(columnData1);
					// Identity keeps its namespace in data2, so that column is read as a string
					// here.
					String namespace = cur.getString(columnData2);
					identityKind.setIdentity(identity);
					identityKind.setNamespace(namespace);
					rawContact.getIdentitys().add(identityKind);

				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
					/* 同步即通消息数据ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE */
					ImKind kind = new ImKind();
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					kind.setValue(number);
					kind.setType(type);
					// The IM protocol is read from DATA5 as an int.
					kind.setProtocol(cur.getInt(cur.getColumnIndex(Data.DATA5)));
					rawContact.getIms().add(kind);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
					/* 同步昵称数据ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE */
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					// Nickname and structured name are single values on the contact, so a later
					// row of the same type overwrites an earlier one; every other kind is appended
					// to a list.
					rawContact.getStructuredName().setNickName(number);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
					/* 同步备注数据ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE */
					NoteKind note = new NoteKind();
					String number = cur.getString(columnData1);
					note.setNote(number);
					rawContact.getNotes().add(note);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
					/* 同步公司数据ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE */
					OrganizationKind org = new OrganizationKind();
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					org.setCompany(number);
					org.setType(type);
					// Title, department, job description, symbol, phonetic name and office
					// location come from DATA4 through DATA9.
					org.setTitle(cur.getString(cur.getColumnIndex(Data.DATA4)));
					org.setDepartment(cur.getString(cur.getColumnIndex(Data.DATA5)));
					org.setJobDescription(cur.getString(cur.getColumnIndex(Data.DATA6)));
					org.setSymbol(cur.getString(cur.getColumnIndex(Data.DATA7)));
					org.setPhoneticName(cur.getString(cur.getColumnIndex(Data.DATA8)));
					org.setOfficeLocation(cur.getString(cur.getColumnIndex(Data.DATA9)));
					rawContact.getOrganizations().add(org);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
					/* 同步电话号码数据ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE */
					PhoneKind phoneKind = new PhoneKind();
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					phoneKind.setNumber(number);
					phoneKind.setType(type);
					rawContact.getPhones().add(phoneKind);

				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
					// 照片数据不同步
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
					/*
					 * 与联系人同步关系数据
					 * ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
					 */
					RelationKind netWork = new RelationKind();
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					netWork.setName(number);
					netWork.setType(type);
					rawContact.getRelations().add(netWork);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)) {
					/*
					 * 同步SIP地址数据
					 * ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
					 */
					SipAddressKind sip = new SipAddressKind();
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					sip.setAddress(number);
					sip.setType(type);
					rawContact.getSipAddress().add(sip);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
					/*
					 * 同步姓名数据android.cursor.item/name
					 * ContactsContract.CommonDataKinds.StructuredName.
					 * CONTENT_ITEM_TYPE
					 */
					String number = cur.getString(columnData1);
					// data1 is read as the display name and data2 as the given name; DATA3 to
					// DATA9 hold family name, prefix, middle name, suffix and the three phonetic
					// parts.
					rawContact.getStructuredName().setDisplayName(number);
					rawContact.getStructuredName().setGivenName(cur.getString(columnData2));
					rawContact.getStructuredName().setFamilyName(cur.getString(cur.getColumnIndex(Data.DATA3)));
					rawContact.getStructuredName().setPrefix(cur.getString(cur.getColumnIndex(Data.DATA4)));
					rawContact.getStructuredName().setMiddleName(cur.getString(cur.getColumnIndex(Data.DATA5)));
					rawContact.getStructuredName().setSuffix(cur.getString(cur.getColumnIndex(Data.DATA6)));
					rawContact.getStructuredName().setPhoneticGivenName(cur.getString(cur.getColumnIndex(Data.DATA7)));
					rawContact.getStructuredName().setPhoneticMiddleName(cur.getString(cur.getColumnIndex(Data.DATA8)));
					rawContact.getStructuredName().setPhoneticFamilyName(cur.getString(cur.getColumnIndex(Data.DATA9)));
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
					// 同步结构化邮政（地址）数据ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
					StructuredPostalKind postal = new StructuredPostalKind();
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					// data1 is the formatted address; DATA4 to DATA10 give street, PO box,
					// neighborhood, city, region, postcode and country.
					postal.setFormatted_address(number);
					postal.setType(type);
					postal.setStreet(cur.getString(cur.getColumnIndex(Data.DATA4)));
					postal.setPobox(cur.getString(cur.getColumnIndex(Data.DATA5)));
					postal.setNeighborhood(cur.getString(cur.getColumnIndex(Data.DATA6)));
					postal.setCity(cur.getString(cur.getColumnIndex(Data.DATA7)));
					postal.setRegion(cur.getString(cur.getColumnIndex(Data.DATA8)));
					postal.setPostcode(cur.getString(cur.getColumnIndex(Data.DATA9)));
					postal.setCountry(cur.getString(cur.getColumnIndex(Data.DATA10)));
					rawContact.getStructuredPostals().add(postal);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
					// 同步网站数据ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
					// data1= 网址
					// data2= 类型
					WebsiteKind website = new WebsiteKind();
					int type = cur.getInt(columnData2);
					String number = cur.getString(columnData1);
					website.setUrl(number);
					website.setType(type);
					rawContact.getWebsites().add(website);
				}
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}
	}

	@Override
	/**
	 * 更新加强版版本的通讯录联系人联系人<br>
	 * 加强版的同步的接口
	 */
	public void updateContacts(Context aContext, VCardProperty property) {
		// One BatchOperation is shared by the add, update, delete and group phases, and each phase
		// flushes it at its end unless a cancel was reported.
		ContentResolver resolver = aContext.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(aContext, resolver);

		List<RawContact> newUsers = property.getNewContacts();
		ArrayList<RawContact> updateContacts = property.getUpdateContacts();
		ArrayList<RawContact> deleteContacts = property.getDeleteContacts();

		int size = 0;
		int i = 0;
		if (newUsers != null && !newUsers.isEmpty()) {
			// 按插入顺序把新生成的联系人ID回填到对应的联系人
			final Iterator<RawContact> iterator = newUsers.iterator();
			size = newUsers.size();
			for (i = 0; i < size && !ContactManager.getInstance().isCancel(); i++) {

				RawContact rawContact = newUsers.get(i);
				ContactOperations.addContact(aContext, rawContact, batchOperation);

				// Once 125 or more operations are pending, the batch is flushed with progress code
				// 17. The check runs only after a whole contact is added, so a flush can hold more
				// than 125 operations.
				if (batchOperation.size() >= 125) {
					// A cancel here leaves the pending operations unexecuted.
					if (ContactManager.getInstance().isCancel()) {
						break;
					}
					ContactManager.getInstance().onProgress(17, i, size);
					final List<Uri> UriList = batchOperation.execute();
					for (Uri uri : UriList) {
						if (macher.match(uri) == 0) {
							if (iterator.hasNext()) {
								iterator.next().setContactId(ContentUris.parseId(uri));
							}
						}
					}
				}
			}

			// Skipped on cancel, so contacts still in the batch are not inserted and keep the ids
			// they had.
			if (!ContactManager.getInstance().isCancel()) {
				ContactManager.getInstance().onProgress(17, size, size);
				final List<Uri> UriList = batchOperation.execute();
				for (Uri uri : UriList) {
					if (macher.match(uri) == 0) {
						if (iterator.hasNext()) {
							iterator.next().setContactId(ContentUris.parseId(uri));
						}
					}
				}
			}
		}

		if (updateContacts != null && !updateContacts.isEmpty()) {
			size = updateContacts.size();
			for (i = 0; i < size && !ContactManager.getInstance().isCancel(); i++) {
				RawContact rawContact = updateContacts.get(i);

				ContactOperations.updateContact(aContext, rawContact, batchOperation);

				// Same 125-operation flush rule as the adds, reported with progress code 18.
				if (batchOperation.size() >= 125) {
					ContactManager.getInstance().onProgress(18, i, size);
					batchOperation.execute();
				}

			}
			if (!ContactManager.getInstance().isCancel()) {
				ContactManager.getInstance().onProgress(18, size, size);
				batchOperation.execute();
			}
		}
		if (deleteContacts != null && !deleteContacts.isEmpty()) {
			size = deleteContacts.size();
			for (i = 0; i < size && !ContactManager.getInstance().isCancel(); i++) {
				RawContact rawContact = deleteContacts.get(i);
				// Deletes go by local raw contact id, flushed at 125 pending operations with
				// progress code 19.
				ContactOperations.deleteContact(aContext, rawContact.getContactId(), batchOperation);
				if (batchOperation.size() >= 125) {
					ContactManager.getInstance().onProgress(19, i, size);
					batchOperation.execute();
				}
			}
			if (!ContactManager.getInstance().isCancel()) {
				ContactManager.getInstance().onProgress(19, size, size);
				batchOperation.execute();
			}
		}

		// 多余的空组将被删除
		List<Long> groupsId = getEmptyGroupsId(resolver);
		// Each group id from getEmptyGroupsId gets one delete operation on its Groups URI.
		if (null != groupsId && !groupsId.isEmpty()) {
			size = groupsId.size();
			for (i = 0; i < size; i++) {
				if (ContactManager.getInstance().isCancel()) {
					break;
				}
				Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupsId.get(i));
				batchOperation.add(ContactOperations.newDeleteCpo(uri, true, true).build());
			}
			// The group deletes are flushed here only when 250 or more operations are pending;
			// otherwise the final execute below sends them.
			if (batchOperation.size() >= (125 * 2)) {
				if (!ContactManager.getInstance().isCancel()) {
					batchOperation.execute();
				}
			}
		}

		// Final flush of whatever remains, skipped on cancel.
		if (!ContactManager.getInstance().isCancel()) {
			batchOperation.execute();
		}
	}

	/**
	 * Brings auth's user's sync-state table in line with what was just applied. It first reads the
	 * current VERSION of every added, updated, server-added or server-replaced raw contact, then
	 * deletes, inserts and updates state rows in separate applyBatch calls on the
	 * com.chinamobile.icontracts.im.sync authority. New contacts must already carry the raw
	 * contact ids that updateContacts fills in, because those ids key both the version lookup and
	 * the inserted rows.
	 */
	@Override
	public void updateStates(ContentResolver resolver, VCardProperty property, Auth auth) throws RemoteException, OperationApplicationException {

		List<RawContact> newUsers = property.getNewContacts();
		ArrayList<RawContact> updateContacts = property.getUpdateContacts();
		ArrayList<RawContact> deleteContacts = property.getDeleteContacts();
		ArrayList<SyncStateInfo> stateInfo = property.getServerStates();
		// Maps raw contact id to its current VERSION, read once and reused by every insert and
		// update below.
		HashMap<Long, Integer> versionMap = new HashMap<Long, Integer>();

		ArrayList<Long> ids = new ArrayList<Long>(); // 联系人ID
		ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

		if (null != newUsers && !newUsers.isEmpty()) {
			for (RawContact addContact : newUsers) {
				ids.add(addContact.getContactId());
			}
		}

		if (null != updateContacts && !updateContacts.isEmpty()) {
			for (RawContact repContact : updateContacts) {
				ids.add(repContact.getContactId());
			}
		}

		if (null != stateInfo && !stateInfo.isEmpty()) {
			for (SyncStateInfo stateinfo : stateInfo) {
				// Only SeverADD and SeverREP entries need a version; ServerDEL entries just remove
				// a row.
				if (stateinfo.getState() == SyncAction.SeverADD || stateinfo.getState() == SyncAction.SeverREP) {
					ids.add(stateinfo.getContactId());
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		// Unlike the comparison queries this one uses IN, e.g. _id IN(7,12)AND( deleted=0 ...),
		// with the four account fields as arguments in order.
		builderSelection(ids, sb, RawContacts._ID, selection, false);

		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.VERSION }, sb.toString(), new String[] { account_type1, account_type2, account_type3,
				account_type4 }, null);
		if (c != null && c.moveToFirst()) {
			do {
				versionMap.put(c.getLong(0), c.getInt(1));
			} while (c.moveToNext());
		}
		c.close();

		Builder builder;
		// Local deletions drop their state rows first, matched by raw contact id and user id.
		if (null != deleteContacts && !deleteContacts.isEmpty()) {
			for (RawContact delContcat : deleteContacts) {
				builder = ContentProviderOperation.newDelete(SyncStateContract.SyncState.CONTENT_URI);
				String selection = "raw_contact_id" + "=? and userid =?";
				builder.withSelection(selection, new String[] { String.valueOf(delContcat.getContactId()), String.valueOf(auth.getUserId()) });
				mOperations.add(builder.build());
			}
			resolver.applyBatch("com.chinamobile.icontracts.im.sync", mOperations);
			mOperations.clear();
		}

		if (null != newUsers && !newUsers.isEmpty()) {
			for (RawContact addContcat : newUsers) {
				builder = ContentProviderOperation.newInsert(SyncStateContract.SyncState.CONTENT_URI);
				builder.withValue("raw_contact_id", addContcat.getContactId());
				builder.withValue("server_id", addContcat.getServerContactId());
				builder.withValue("userid", auth.getUserId());
				// versionMap.get returns null for an id the version query did not return, such as
				// a filtered or deleted contact; the row is then written with a null version.
				builder.withValue("version", versionMap.get(addContcat.getContactId()));
				mOperations.add(builder.build());
			}
			resolver.applyBatch("com.chinamobile.icontracts.im.sync", mOperations);
			mOperations.clear();
		}

		if (null != updateContacts && !updateContacts.isEmpty()) {
			for (RawContact repContcat : updateContacts) {
				builder = ContentProviderOperation.newUpdate(SyncStateContract.SyncState.CONTENT_URI);
				// Only the version changes; the stored server id stays as it was.
				builder.withValue("version", versionMap.get(repContcat.getContactId()));
				String selection = "raw_contact_id" + "=? and userid =?";
				builder.withSelection(selection, new String[] { String.valueOf(repContcat.getContactId()), String.valueOf(auth.getUserId()) });
				mOperations.add(builder.build());
			}

			resolver.applyBatch("com.chinamobile.icontracts.im.sync", mOperations);
			mOperations.clear();
		}

		resolver.applyBatch("com.chinamobile.icontracts.im.sync", mOperations);
		mOperations.clear();

		// Server-side results are applied last: SeverADD inserts a row, SeverREP updates its
		// version, and ServerDEL deletes it.
		if (null != stateInfo && !stateInfo.isEmpty()) {
			for (SyncStateInfo stateinfo : stateInfo) {
				builder = null;
				if (stateinfo.getState() == SyncAction.SeverADD) {
					builder = ContentProviderOperation.newInsert(SyncStateContract.SyncState.CONTENT_URI);
					builder.withValue("raw_contact_id", stateinfo.getContactId());
					builder.withValue("server_id", stateinfo.getServerContactId());
					builder.withValue("userid", auth.getUserId());
					builder.withValue("version", versionMap.get(stateinfo.getContactId()));
				} else if (stateinfo.getState() == SyncAction.SeverREP) {
					builder = ContentProviderOperation.newUpdate(SyncStateContract.SyncState.CONTENT_URI);
					builder.withValue("version", versionMap.get(stateinfo.getContactId()));
					String selection = "raw_contact_id" + "=? and userid =?";
					builder.withSelection(selection, new String[] { String.valueOf(stateinfo.getContactId()), String.valueOf(auth.getUserId()) });
				} else if (stateinfo.getState() == SyncAction.ServerDEL) {
					builder = ContentProviderOperation.newDelete(SyncStateContract.SyncState.CONTENT_URI);
					String selection = "raw_contact_id" + "=? and userid =?";
					builder.withSelection(selection, new String[] { String.valueOf(stateinfo.getContactId()), String.valueOf(auth.getUserId()) });
				}

				// Any other state leaves builder null and adds no operation.
				if (builder != null) {
					mOperations.add(builder.build());
				}
			}

			resolver.applyBatch("com.chinamobile.icontracts.im.sync", mOperations);
			mOperations.clear();
		}
	}

	/**
	 * Resets builder and writes column NOT IN(ids) or column IN(ids), then appends selection
	 * verbatim with no separator. Example: ids [5,9], column _id, selection " OR deleted=1" and
	 * notIn true give _id NOT IN(5,9) OR deleted=1. Ids are written as numbers, so the list itself
	 * needs no arguments, but placeholders in selection still need theirs.
	 */
	public void builderSelection(ArrayList<Long> ids, StringBuilder builder, String column_name, String selection, boolean notIn) {
		builder.setLength(0);
		if (notIn) {
			builder.append(column_name + " NOT IN(");
		} else {
			builder.append(column_name + " IN(");
		}
		for (int i = 0, size = ids.size(); i < size; i++) {
			if (i != 0) {
				builder.append(',');
			}
			builder.append(ids.get(i));
		}
		builder.append(')');
		if (selection != null) {
			builder.append(selection);
		}
	}

	/**
	 * Returns the id of the first non-deleted group titled groupName. Otherwise it inserts a
	 * visible, non-deleted group with that title and returns the id parsed from the new URI. When
	 * several groups share the title, the one the cursor returns first wins.
	 */
	@Override
	/**
	 * 根据传入的组名查询该组是否已存在，若不存在，新增一个组
	 */
	public long ensureSampleGroupExists(Context context, String groupName) {
		ContentResolver resolver = context.getContentResolver();

		// -1 marks that no matching group was found, which triggers the insert.
		long groupId = -1;
		Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.DELETED },
				ContactsContract.Groups.TITLE + "=? AND " + ContactsContract.Groups.DELETED + "=0", new String[] { groupName }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					groupId = cursor.getLong(0);

				}
			} finally {
				cursor.close();
			}
		}
		if (groupId == -1) {
			final ContentValues contentValues = new ContentValues();
			contentValues.put(ContactsContract.Groups.TITLE, groupName);
			contentValues.put(ContactsContract.Groups.DELETED, 0);
			contentValues.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
			Uri newGroupUri = resolver.insert(ContactsContract.Groups.CONTENT_URI, contentValues);
			groupId = ContentUris.parseId(newGroupUri);
		}

		return groupId;

	}

	/**
	 * 根据传入的组id，查询该组的组名
	 */
	@Override
	public String getGroupName(ContentResolver contentResolver, long group_id) {
		// Stays null when no non-deleted group has this id; loadContact then drops the membership
		// just as it does for an empty title.
		String groupName = null;
		Cursor cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups.TITLE },
				ContactsContract.Groups._ID + "=? AND " + ContactsContract.Groups.DELETED + "=?", new String[] { String.valueOf(group_id), String.valueOf(0) }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					groupName = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return groupName;
	}

	/**
	 * 查询已删除以及没有联系人的组ID；<br>
	 * 包括被删除的组（DELETED:1）和未被删除，但是没有联系人的组 （Data表中以及系统的Groups表）；
	 * 
	 * @param resolver
	 * @return
	 */
	public List<Long> getEmptyGroupsId(ContentResolver resolver) {

		// temp collects each distinct group id read from data1 of Data rows with the group or
		// group-membership mimetype.
		ArrayList<Long> temp = new ArrayList<Long>(); // 保存有用的组ID

		ArrayList<Long> deleteGroupsIds = new ArrayList<Long>(); // 保存无用的组ID

		Cursor cur1 = resolver.query(Data.CONTENT_URI, new String[] { Data.DATA1 },
				Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?", new String[] {
						"vnd.android.cursor.item/group", GroupMembership.CONTENT_ITEM_TYPE }, null);

		if (cur1 != null && cur1.moveToFirst()) {
			do {
				Long groupId = cur1.getLong(0);
				// Duplicates are skipped with a linear contains scan, which keeps the list
				// distinct at quadratic cost when there are many memberships.
				if (!temp.contains(groupId)) {
					temp.add(groupId);
				}
			} while (cur1.moveToNext());
		}
		if (cur1 != null) {
			cur1.close();
		}

		StringBuilder sb = new StringBuilder();

		// Selects groups that none of those rows reference, or that are flagged deleted: for
		// referenced ids 3 and 8 the clause is _id NOT IN(3,8) OR deleted=1.
		builderSelection(temp, sb, Groups._ID, " OR " + Groups.DELETED + "=1", true);

		Long id;
		Cursor cur = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE }, sb.toString(), null, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				id = cur.getLong(0);
				deleteGroupsIds.add(id);
				String title = cur.getString(1);
				// Prints each selected group's id and title to standard output.
				System.out.println("_ID=" + id + ",TITLE=" + title);
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		return deleteGroupsIds;
	}
}
