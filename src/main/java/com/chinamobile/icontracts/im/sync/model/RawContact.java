/*
 * Holds one contact as it moves through sync: bookkeeping fields (state, local and server ids,
 * version, deleted and dirty flags) plus lists of typed detail entries. Each list is created
 * lazily by its getter, so callers fill it with getX().add(...). toString renders the contact as a
 * vCard 2.1-style text block. That block starts with a prefix built from the sync state and ids,
 * then hands each detail list to its append method in a fixed order. Most append methods group
 * entries by a type or protocol code and join the values of one group with the literal \/ into a
 * single property line. getMApItem produces just the sync header line.
 */
package com.chinamobile.icontracts.im.sync.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RawContact {

	private int version;   //数据版本
	private SyncAction state; //同步状态
	private long contactId;  //客户端数据ID
	private boolean deleted; //是否逻辑删除
	private boolean dirty;  //是否有脏数据
	private long serverContactId; //服务器端ID
	private String avatarUrl;     //头像网址
	/**
	 * Created on the first getStructuredName() call. toString writes the N line only once this is
	 * non-null, so merely calling the getter adds an N line to the output.
	 */
	private StructuredNameKind  structuredName;
	/**
	 * Each list below stays null until its getter runs. toString reads the fields directly and
	 * every append method returns early on null, so kinds that were never touched add no lines.
	 */
	private List<EmailKind> emails;
	private List<EventKind> events;
	private List<GroupMembershipKind> groups;
	private List<IdentityKind> identitys;
	private List<ImKind> ims;
	private List<NoteKind> notes;
	private List<OrganizationKind> organizations;
	private List<PhoneKind> phones;
	private List<RelationKind> relations;
	private List<SipAddressKind> sipAddress;
	private List<StructuredPostalKind> structuredPostals;
	private List<WebsiteKind> websites;
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public SyncAction getState() {
		return state;
	}

	public void setState(SyncAction state) {
		this.state = state;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public long getServerContactId() {
		return serverContactId;
	}

	public void setServerContactId(long serverContactId) {
		this.serverContactId = serverContactId;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	

	/**
	 * Returns the same instance on every call, creating an empty one the first time, so callers
	 * edit the name in place.
	 */
	public StructuredNameKind getStructuredName() {
		if (structuredName == null) {
			structuredName = new StructuredNameKind();
		}
		return structuredName;
	}

	/**
	 * Returns the live backing list, creating it empty on first use. There is no setter, so
	 * entries are added through this reference; the list getters that follow work the same way.
	 */
	public List<EmailKind> getEmails() {
		if(emails == null){
			emails = new ArrayList<EmailKind>();
		}
		return emails;
	}

	public List<EventKind> getEvents() {
		if(events == null){
			events = new ArrayList<EventKind>();
		}
		return events;
	}

	public List<GroupMembershipKind> getGroups() {
		if(groups == null){
			groups = new ArrayList<GroupMembershipKind>();
		}
		return groups;
	}

	public List<IdentityKind> getIdentitys() {
		if(identitys == null){
			identitys = new ArrayList<IdentityKind>();
		}
		return identitys;
	}

	public List<ImKind> getIms() {
		if(ims == null){
			ims = new ArrayList<ImKind>();
		}
		return ims;
	}

	public List<NoteKind> getNotes() {
		if(notes == null){
			notes = new ArrayList<NoteKind>();
		}
		return notes;
	}

	public List<OrganizationKind> getOrganizations() {
		if(organizations == null){
			organizations = new ArrayList<OrganizationKind>();
		}
		return organizations;
	}

	public List<PhoneKind> getPhones() {
		if(phones == null){
			phones = new ArrayList<PhoneKind>();
		}
		return phones;
	}

	public List<RelationKind> getRelations() {
		if(relations == null){
			relations = new ArrayList<RelationKind>();
		}
		return relations;
	}

	public List<SipAddressKind> getSipAddress() {
		if(sipAddress == null){
			sipAddress = new ArrayList<SipAddressKind>();
		}
		return sipAddress;
	}

	public List<StructuredPostalKind> getStructuredPostals() {
		if(structuredPostals == null){
			structuredPostals = new ArrayList<StructuredPostalKind>();
		}
		return structuredPostals;
	}

	public List<WebsiteKind> getWebsites() {
		if(websites == null){
			websites = new ArrayList<WebsiteKind>();
		}
		return websites;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		return json;
	}
	
	@Override
	public String toString() {
		// StringBuffer is used because each append method takes one as its target.
		StringBuffer buffer = new StringBuffer();
		// The prefix has no newline, so the vCard start follows on the same line: state ADD,
		// contactId 5 and serverContactId 9 give "Add:5:9:BEGIN:VCARD".
		if ( state == SyncAction.ADD) {
			buffer.append("Add:").append(this.contactId).append(":").append(serverContactId);
		} else if (state == SyncAction.REP) {
			buffer.append("Replace:").append(this.contactId).append(":").append(serverContactId);
		} else if (state == SyncAction.DEL) {
			buffer.append("Delete:").append(this.contactId).append(":").append(serverContactId);
		} else {
			buffer.append(contactId);
		}
		buffer.append(":BEGIN:VCARD").append("\n");
		buffer.append("VERSION:2.1").append("\n");
		// Reads the field rather than the getter, so rendering never creates an empty name as a
		// side effect.
		if (structuredName != null) {
			buffer.append("N;CHARSET=UTF-8:").append(structuredName.toString()).append("\n");
		}		
		// Section order is fixed here whatever order the data was added in; relations come out
		// before phones.
		appendEmail(buffer, this.emails);
		appendEvent(buffer, this.events);
		appendGroupMembership(buffer, this.groups);
		appendIdentity(buffer, this.identitys);
		appendIm(buffer, this.ims);
		appendNote(buffer, this.notes);
		appendOrganization(buffer, this.organizations);
		appendRelation(  buffer, this.relations);
		appendPhone(buffer, this.phones);
		appendStructuredPostal(buffer, this.structuredPostals);
		appendWebsite(buffer, this.websites);
		buffer.append("END:VCARD").append("\n");
		return buffer.toString();
	}
	
	/**
	 * Buckets entries by type code and writes one line per bucket, in the order home, work, other.
	 * Type 1 is HOME, 2 is WORK, and 0, 3 and 4 are OTHER; any other code is dropped. Two home
	 * emails a@x and b@y give EMAIL;HOME:a@x\/b@y.
	 */
	public void appendEmail(StringBuffer buffer , List<EmailKind> emails) {
		if (emails == null) {
			return;
		} 
		StringBuffer home = null;
		StringBuffer work = null;
		StringBuffer mobile = null;
		StringBuffer other = null;
		StringBuffer custom = null;
		boolean hasMobile = false;
		boolean hasCustom = false;
		
		int size = emails.size();
		EmailKind email = null;
		for (int i = 0; i < size; i++) {
			email = emails.get(i);
			switch(email.getType()) {
			case 1: 
				if (home == null) {
					home = new StringBuffer();
					home.append("EMAIL;HOME:").append(email.value);
				} else {
					home.append("\\/").append(email.value);
				}
				break;
			case 2: 
				if (work == null) {
					work = new StringBuffer();
					work.append("EMAIL;WORK:").append(email.value);
				} else {
					work.append("\\/").append(email.value);
				}
				break;
			case 0:
			case 3: 
			case 4:
				if (other == null) {
					other = new StringBuffer();
					other.append("EMAIL;OTHER:").append(email.value);
				} else {
					other.append("\\/").append(email.value);
				}
				break;
			
			}			
		} 
		
		if (home != null) {
			buffer.append(home.toString()).append("\n");
		}
		if (work != null) {
			buffer.append(work.toString()).append("\n");
		}
		if (other != null) {
			buffer.append(other.toString()).append("\n");
		}
		if (hasMobile) {
			buffer.append(mobile.toString()).append("\n");
		}
		if (hasCustom) {
			buffer.append(custom.toString()).append("\n");
		}
		return ;
	}
	
	
	
	/**
	 * Keeps only the first entry of type 1 (X-ANNIV) and the first of type 3 (BDAY). Later entries
	 * of the same type and all other types are ignored, so at most two lines are written.
	 */
	public void appendEvent( StringBuffer buffer, List<EventKind> events) {
		if (events == null) {
			return ;
		}
		StringBuffer anniversary = null;
		StringBuffer birthday = null;
		int size = events.size();
		EventKind event = null;
		for (int i = 0; i < size; i++) {
			event = events.get(i);
			switch(event.getType()) {
			case 1:
				if (anniversary == null) {
					anniversary = new StringBuffer();
					anniversary.append("X-ANNIV:").append(event.value);
				}
				break;
		    case 3:
		    	if (birthday == null) {
		    		birthday = new StringBuffer();
		    		birthday.append("BDAY:").append(event.value);
		    	}
		    	break;
		    default:
		    	break;
			}	
		}
		
		if (anniversary != null) {
			buffer.append(anniversary.toString()).append("\n");
		}
		
		if (birthday != null) {
			buffer.append(birthday.toString()).append("\n");
		}
	}
	
	public void appendIdentity( StringBuffer buffer, List<IdentityKind> identitys) {
		if (identitys == null){
			return ;
		}
		int size = identitys.size();
		for (int i = 0; i < size; i++) {
		}
	}
	
	/**
	 * Selects by protocol rather than type: 4 goes to X-QQ, 1 to X-MSN, and others are dropped.
	 * The MSN line is written before the QQ line whatever the list order.
	 */
	public void appendIm( StringBuffer buffer, List<ImKind> ims) {
		if (ims == null) {
			return ;
		}
		StringBuffer qq = null;
		StringBuffer msn = null;
		int size = ims.size();
		ImKind im = null;
		for (int i = 0; i < size; i++) {
			im = ims.get(i);
			if (im.getProtocol() == 4) {
				if ( qq == null) {
					qq = new StringBuffer();
					qq.append("X-QQ:").append(im.value);
				} else {
					qq.append("\\/").append(im.value);
				}
			} else if (im.getProtocol() == 1) {
				if (msn == null) {
					msn = new StringBuffer();
					msn.append("X-MSN:").append(im.value);
				} else {
					msn.append("\\/").append(im.value);
				}
			} 
		}
		
		if (msn != null) {
			buffer.append(msn.toString()).append("\n");
		}
		if (qq != null) {
			buffer.append(qq.toString()).append("\n");
		}
	}
	
	/**
	 * Skips null or empty values so they add no stray separators. All remaining notes share one
	 * NOTE line, so "a" and "b" give NOTE:a\/b.
	 */
	public void appendNote( StringBuffer buffer, List<NoteKind> notes) {
		if (notes == null) {
			return ;
		}
		StringBuffer note = null;
		int size = notes.size();
		NoteKind no = null;
		for (int i = 0; i < size; i++) {
			no = notes.get(i);
			if ((no.getValue() == null) || (no.getValue().equals("")) ) {
				continue;
			}
			if (note == null) {
				note = new StringBuffer();
				note.append("NOTE:").append(no.value);
			} else {
				note.append("\\/").append(no.value);
			}
		}
		if (note != null) {
			buffer.append(note.toString()).append("\n");
		}
	}
	
	/**
	 * Joins each non-empty group source into a single X-GID line. Entries with a null or empty
	 * source are skipped, and if none remain no line is written.
	 */
	public void appendGroupMembership( StringBuffer buffer, List<GroupMembershipKind> groups) {
		if (groups == null) {
			return ;
		}
		StringBuffer group = null;
		int size = groups.size();
		GroupMembershipKind g = null;
		for (int i = 0; i < size; i++) {
			g = groups.get(i);
			if ((g.getGroupSource() == null ) || (g.getGroupSource().equals("")) ) {
				continue;
			}
			if (group == null) {
				group = new StringBuffer();
				group.append("X-GID:").append(g.getGroupSource());
			} else {
				group.append("\\/").append(g.getGroupSource());
			}
			
		}
		
		if (group != null) {
			buffer.append(group.toString()).append("\n");
		}
	}
	
	/**
	 * Every organization is included, rendered by its own toString, with no type filtering. Three
	 * entries give one ORG line with two \/ separators.
	 */
	public void appendOrganization( StringBuffer buffer, List<OrganizationKind> organizations) {
		if (organizations == null) {
			return ;
		}
		StringBuffer data = null;
		int size = organizations.size();
		OrganizationKind org = null;
		for (int i = 0; i < size; i ++) {
			org = organizations.get(i);
			if (data == null) {
				data = new StringBuffer();
				data.append("ORG:").append(org.toString());
			} else {
				data.append("\\/").append(org.toString());
			}		
		}
		if (data != null) {
			buffer.append(data.toString()).append("\n");
		}
	}
	
	/**
	 * Each type code picks one of ten buckets. Codes not listed in the switch, such as negative
	 * values or anything above 20, are dropped.
	 */
	public void appendPhone( StringBuffer buffer, List<PhoneKind> phones) {
		if (phones == null) {
			return ;
		}
		StringBuffer home = null;
		StringBuffer mobile= null;
		StringBuffer work = null;
		StringBuffer fax_work= null;
		StringBuffer fax_home = null;
		StringBuffer pager = null;
		StringBuffer other = null;
		StringBuffer car = null;
		StringBuffer other_fax = null;
		StringBuffer work_mobile = null;
		int size = phones.size();
		PhoneKind  phone= null;
		for (int i = 0; i < size; i++) {
			phone= phones.get(i);
			// Reads the type field directly rather than through a getter.
			switch(phone.type) {
			case 1:
				if (home== null) {
					home= new StringBuffer();
					home.append("TEL;VOICE;HOME:").append(phone.value);
				} else {
					home.append("\\/").append(phone.value);
				}
				break;
			case 2:
				if (mobile== null) {
					mobile= new StringBuffer();
					mobile.append("TEL;CELL:").append(phone.value);
				} else {
					mobile.append("\\/").append(phone.value);
				}
				break;
			case 3:
				if (work == null) {
					work = new StringBuffer();
					work.append("TEL;VOICE;WORK:").append(phone.value);
				} else {
					work.append("\\/").append(phone.value);
				}
				break;
			case 4: 
				if (fax_work== null) {
					fax_work= new StringBuffer();
					fax_work.append("TEL;FAX;WORK:").append(phone.value);
				} else {
					fax_work.append("\\/").append(phone.value);
				}
				break;
			case 5:
				if (fax_home == null) {
					fax_home = new StringBuffer();
					fax_home.append("TEL;FAX;HOME:").append(phone.value);
				} else {
					fax_home.append("\\/").append(phone.value);
				}
				break;
			case 6:
				if (pager == null) {
					pager = new StringBuffer();
					pager.append("TEL;PAGER:").append(phone.value);
				} else {
					pager.append("\\/").append(phone.value);
				}
				break;
			case 17:
				if (work_mobile == null) {
					work_mobile = new StringBuffer();
					work_mobile.append("TEL;CELL;WORK:").append(phone.value);
				} else {
					work_mobile.append("\\/").append(phone.value);
				}
				break;
			case 0:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 20:
				if (other == null) {
					other = new StringBuffer();
					other.append("TEL;VOICE;OTHER:").append(phone.value);
				} else {
					other.append("\\/").append(phone.value);
				}
				break;
			case 13:
				if (other_fax == null) {
					other_fax = new StringBuffer();
					other_fax.append("TEL;FAX;OTHER:").append(phone.value);
				} else {
					other_fax.append("\\/").append(phone.value);
				}
				break;
			case 9:
				if (car == null) {
					car = new StringBuffer();
					car.append("TEL;CAR:").append(phone.value);
				} else {
					car.append("\\/").append(phone.value);
				}
				break;
			}
		}
		
		// Lines come out in this fixed order: home, mobile, work, work fax, home fax, pager, work
		// mobile, other, other fax, car. This does not follow the order of the input list.
		if (home != null) {
			buffer.append(home.toString()).append("\n");
		}
		if (mobile != null) {
			buffer.append(mobile.toString()).append("\n");
		}
		if (work != null) {
			buffer.append(work.toString()).append("\n");
		}
		if (fax_work != null) {
			buffer.append(fax_work.toString()).append("\n");
		}
		if (fax_home != null) {
			buffer.append(fax_home.toString()).append("\n");
		}
		if (pager != null) {
			buffer.append(pager.toString()).append("\n");
		}
		
		if (work_mobile != null) {
			// Appending the StringBuffer itself yields the same text as appending its toString().
			buffer.append(work_mobile).append("\n");
		}
		
		if (other != null) {
			buffer.append(other).append("\n");
		}
		
		if (other_fax != null ){
			buffer.append(other_fax).append("\n");
		}
		
		if ( car != null) {
			buffer.append(car).append("\n");
		}
		
		return;
	}
	
	/**
	 * Only relation type 3 (X-CHILD) and type 14 (X-SPOUSE) are written. Child comes before
	 * spouse, and every other type is dropped.
	 */
	public void appendRelation( StringBuffer buffer, List<RelationKind> relations) {
		if (relations == null) {
			return ;
		}
		StringBuffer child = null;
		StringBuffer spouse = null;
		int size = relations.size();
		RelationKind relation = null;
		for (int i=0; i < size; i ++) {
			relation = relations.get(i);
			switch(relation.getType()) {
			case 3:
				if (child == null) {
					child = new StringBuffer();
					child.append("X-CHILD:").append(relation.value);
				} else {
					child.append("\\/").append(relation.value);
				}				
				break;
			case 14: 
				if (spouse == null) {
					spouse = new StringBuffer();
					spouse.append("X-SPOUSE:").append(relation.value);
				} else {
					spouse.append("\\/").append(relation.value);
				}
				break;
			}
		}
		
		if (child != null) {
			buffer.append(child).append("\n");
		}
		
		if (spouse != null) {
			buffer.append(spouse).append("\n");
		}
	}
	
	/**
	 * Addresses are rendered with StructuredPostalKind.toString. Types 0 and 3 share the OTHER
	 * line, 1 is HOME and 2 is WORK; output order is home, work, other.
	 */
	public void appendStructuredPostal( StringBuffer buffer, List<StructuredPostalKind> structuredPostals) {
		if (structuredPostals == null) {
			return ;
		}
		StringBuffer home = null;
		StringBuffer work = null;
		StringBuffer other = null;
		
		int size = structuredPostals.size();
		StructuredPostalKind s = null;
		for (int i = 0; i < size; i++) {
			s = structuredPostals.get(i);
			switch(s.getType()) {
			case 0:
			case 3:
				if (other == null) {
					other = new StringBuffer();
					other.append("ADR;OTHER:").append(s.toString());
				} else {
					other.append("\\/").append(s.toString());
				}
				break;
			case 2:
				if (work == null) {
					work = new StringBuffer();
					work.append("ADR;WORK:").append(s.toString());
				} else {
					work.append("\\/").append(s.toString());
				}
				break;
			case 1:
				if (home == null) {
					home = new StringBuffer();
					home.append("ADR;HOME:").append(s.toString());
				} else {
					home.append("\\/").append(s.toString());
				}
				break;
			}
		}
		
		if (home != null) {
			buffer.append(home.toString()).append("\n");
		}
		if (work != null) {
			buffer.append(work.toString()).append("\n");
		}
		if (other != null) {
			buffer.append(other).append("\n");
		}
		
	}
	
	/**
	 * Type 1 becomes a plain URL line, 4 becomes URL;HOME, 5 becomes URL;WORK, and 0, 2, 3, 6 and
	 * 7 become URL;OTHER. Other codes are dropped, and lines follow that order.
	 */
	public void appendWebsite( StringBuffer buffer, List<WebsiteKind> websites) {
		if (websites == null) {
			return ;
		}
		StringBuffer homepage = null;
		StringBuffer home = null;
		StringBuffer work = null;
		StringBuffer other = null;
		
		int size = websites.size();
		WebsiteKind w = null;
		for (int i = 0; i < size; i++) {
			w = websites.get(i);
			switch(w.getType()) {
			case 1:
				if (homepage == null) {
					homepage = new StringBuffer();
					homepage.append("URL:").append(w.value);
				} else {
					homepage.append("\\/").append(w.value);
				}				
				break;
			case 4:
				if (home == null) {
					home = new StringBuffer();
					home.append("URL;HOME:").append(w.value);
				} else {
					home.append("\\/").append(w.value);
				}
				break;
			case 5:
				if (work == null) {
					work = new StringBuffer();
					work.append("URL;WORK:").append(w.value);
				} else {
					work.append("\\/").append(w.value);
				}
				break;
			case 0:
			case 2:
			case 3:
			case 6:
			case 7:
				if (other == null) {
					other = new StringBuffer();
					other.append("URL;OTHER:").append(w.value);
				} else {
					other.append("\\/").append(w.value);
				}
				break;
			}
		}
		
		if (homepage != null) {
			buffer.append(homepage).append("\n");
		}
		if (home != null) {
			buffer.append(home).append("\n");
		}
		if (work != null) {
			buffer.append(work).append("\n");
		}
		if (other != null) {
			buffer.append(other).append("\n");
		}
		
	}
	
	/**
	 * Returns only the sync header line, which ends with a newline, unlike the prefix in toString.
	 * Any state other than ADD, REP or DEL, including null, gives an empty string. State REP,
	 * contactId 5 and serverContactId 9 give "Replace:5:9\n".
	 */
	public String getMApItem() {
		StringBuilder sb = new StringBuilder();
		if (state == SyncAction.ADD) {
			
			sb.append("Add:").append(this.contactId).append(":")
					.append(serverContactId).append("\n");
		} else if (state == SyncAction.REP) {
			
			sb.append("Replace:").append(this.contactId).append(":")
					.append(serverContactId).append("\n");
		} else if (state == SyncAction.DEL) {
			
			sb.append("Delete:").append(this.contactId).append(":")
					.append(serverContactId).append("\n");
		}
		
		return sb.toString();
	}
}
