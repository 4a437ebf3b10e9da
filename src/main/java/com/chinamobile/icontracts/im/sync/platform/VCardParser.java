/*
 * Turns the sync server's text answer into a VCardProperty of contacts to add, replace and delete,
 * plus the server's states. parse reads the answer line by line as a small state machine. An open
 * vCard, RESULT block or MAP block takes the lines up to its END line, and top-level lines open
 * blocks, start contact headers or carry a new token. Lines inside a vCard go to addProperty,
 * which uses parts and phoneType to split values and map TEL names. The token is written into the
 * Auth as soon as it is read, and the listener always gets the result text before parse decides
 * whether to return null.
 */
package com.chinamobile.icontracts.im.sync.platform;

import android.content.Context;

import com.chinamobile.icontracts.im.sync.data.ContactAccessor;
import com.chinamobile.icontracts.im.sync.model.Auth;
import com.chinamobile.icontracts.im.sync.model.EmailKind;
import com.chinamobile.icontracts.im.sync.model.EventKind;
import com.chinamobile.icontracts.im.sync.model.GroupMembershipKind;
import com.chinamobile.icontracts.im.sync.model.ImKind;
import com.chinamobile.icontracts.im.sync.model.NoteKind;
import com.chinamobile.icontracts.im.sync.model.OrganizationKind;
import com.chinamobile.icontracts.im.sync.model.PhoneKind;
import com.chinamobile.icontracts.im.sync.model.RawContact;
import com.chinamobile.icontracts.im.sync.model.RelationKind;
import com.chinamobile.icontracts.im.sync.model.StructuredNameKind;
import com.chinamobile.icontracts.im.sync.model.StructuredPostalKind;
import com.chinamobile.icontracts.im.sync.model.SyncAction;
import com.chinamobile.icontracts.im.sync.model.SyncStateInfo;
import com.chinamobile.icontracts.im.sync.model.WebsiteKind;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Reads the sync server's answer: "auth:ok", the session, the result counts (BEGIN:RESULT, lines
 * "key:value"; an error has errorCode and errorMsg there), the new token ("token=..."), the
 * contacts the phone must take, each "Add:rawId:serverId:" or "Replace:rawId:serverId:" before
 * a vCard in the form RawContact writes, "Delete:rawId:serverId" for the ones to delete, and the
 * server's states (BEGIN:MAP, "SeverADD|SeverREP|ServerDEL:rawId:serverId").
 */
public class VCardParser {

	/** between several values of one type */
	private static final Pattern VALUES = Pattern.compile("\\\\/");
	/** between the parts of a value (an escaped "\;" is no split) */
	private static final Pattern PARTS = Pattern.compile("(?<!\\\\);");

	/**
	 * Hands the result text to the listener (ContactManager.HttpResponseText) and returns what
	 * the phone must change, or null when there was no answer, no "auth:ok" or an error.
	 */
	public static VCardProperty parse(Context context, String content, Auth auth) {
		// With no answer, the listener gets two nulls and the Auth is left untouched.
		if (content == null) {
			ContactManager.getInstance().HttpResponseText(null, null);
			return null;
		}
		VCardProperty property = new VCardProperty();
		// Maps each group title to its group row id for this answer only, so each title is looked
		// up or created once per parse.
		HashMap<String, Long> groups = new HashMap<String, Long>();
		StringBuilder result = null;
		String resultText = null;
		String errorCode = null;
		boolean inMap = false;
		RawContact contact = null;
		// Removing CR first lets CRLF answers match the exact BEGIN and END comparisons below.
		String[] lines = content.replace("\r", "").split("\n");
		for (String line : lines) {
			// An open vCard takes every line first, so a BEGIN:MAP or token= line inside one goes
			// to addProperty instead of being treated as a section. The BEGIN:VCARD line itself
			// also lands there and matches no property.
			if (contact != null) {
				if (line.equals("END:VCARD")) {
					contact = null;
				} else {
					addProperty(context, contact, line, groups);
				}
			} else if (result != null) {
				if (line.equals("END:RESULT")) {
					resultText = result.toString();
					result = null;
				} else {
					// If several errorCode lines come, the last one wins, and each line still goes
					// into the result text.
					if (line.startsWith("errorCode:")) {
						errorCode = line.substring("errorCode:".length());
					}
					result.append(line).append('\n');
				}
			} else if (inMap) {
				if (line.equals("END:MAP")) {
					inMap = false;
				} else {
					// Lines without exactly three fields are skipped. The first field must be the
					// exact name of a SyncAction constant, or valueOf throws
					// IllegalArgumentException, and non-numeric ids throw NumberFormatException
					// out of parse.
					String[] item = line.split(":");
					if (item.length == 3) {
						SyncStateInfo state = new SyncStateInfo();
						state.setState(SyncAction.valueOf(item[0]));
						state.setContactId(Long.parseLong(item[1]));
						state.setServerContactId(Long.parseLong(item[2]));
						property.getServerStates().add(state);
					}
				}
			} else if (line.equals("BEGIN:RESULT")) {
				result = new StringBuilder();
			} else if (line.equals("BEGIN:MAP")) {
				inMap = true;
			} else if (line.startsWith("token=")) {
				// Stored at once, so the Auth gets the new token even when parse ends up returning
				// null.
				auth.setToken(line.substring("token=".length()));
			} else if (line.startsWith("Add:") || line.startsWith("Replace:") || line.startsWith("Delete:")) {
				// The limit of 4 leaves any fourth field whole. Add:12:345: splits into Add, 12,
				// 345 and an empty string, and Delete:12:345 into three fields. A header with
				// fewer than three fields throws ArrayIndexOutOfBoundsException.
				String[] item = line.split(":", 4);
				RawContact raw = new RawContact();
				raw.setContactId(Long.parseLong(item[1]));
				raw.setServerContactId(Long.parseLong(item[2]));
				if (item[0].equals("Add")) {
					raw.setState(SyncAction.ADD);
					property.getNewContacts().add(raw);
					contact = raw;
				} else if (item[0].equals("Replace")) {
					raw.setState(SyncAction.REP);
					property.getUpdateContacts().add(raw);
					contact = raw;
				} else {
					raw.setState(SyncAction.DEL);
					property.getDeleteContacts().add(raw);
				}
			}
		}
		ContactManager.getInstance().HttpResponseText(resultText, errorCode);
		// Example: an answer of auth:ok followed by a closed RESULT block with no errorCode and no
		// contacts returns a property with empty lists. The same answer without END:RESULT returns
		// null.
		if (!content.startsWith("auth:ok") || resultText == null || errorCode != null) {
			return null;
		}
		return property;
	}

	/**
	 * One line of a vCard (as RawContact.toString writes it) into the contact.
	 */
	private static void addProperty(Context context, RawContact contact, String line,
			HashMap<String, Long> groups) {
		// Only the first colon splits, so a value may contain colons of its own, such as a URL.
		int colon = line.indexOf(':');
		if (colon < 0) {
			return;
		}
		String name = line.substring(0, colon);
		String value = line.substring(colon + 1);
		if (name.equals("VERSION")) {
			return;
		}
		// The name value is taken whole, not split at the value separator, as ten parts in the
		// order StructuredNameKind.toString writes them.
		if (name.startsWith("N;") || name.equals("N")) {
			String[] p = parts(value, 10);
			StructuredNameKind n = contact.getStructuredName();
			n.setFamilyName(p[0]);
			n.setGivenName(p[1]);
			n.setMiddleName(p[2]);
			n.setPrefix(p[3]);
			n.setSuffix(p[4]);
			n.setDisplayName(p[5]);
			n.setNickName(p[6]);
			n.setPhoneticFamilyName(p[7]);
			n.setPhoneticMiddleName(p[8]);
			n.setPhoneticGivenName(p[9]);
			return;
		}
		// Each value separated by a literal backslash-slash becomes its own row, so
		// EMAIL;HOME:one\/two adds two emails of the same type. Names that match no branch, such
		// as BEGIN, are ignored.
		for (String v : VALUES.split(value)) {
			if (name.startsWith("EMAIL;")) {
				EmailKind email = new EmailKind();
				email.setAddress(v);
				email.setType(name.equals("EMAIL;HOME") ? 1 : name.equals("EMAIL;WORK") ? 2 : 3);
				contact.getEmails().add(email);
			} else if (name.equals("X-ANNIV") || name.equals("BDAY")) {
				EventKind event = new EventKind();
				event.setStartDate(v);
				event.setType(name.equals("X-ANNIV") ? 1 : 3);
				contact.getEvents().add(event);
			} else if (name.equals("X-GID")) {
				// ensureSampleGroupExists runs only the first time a title appears in this answer;
				// later rows reuse the cached id.
				Long id = groups.get(v);
				if (id == null) {
					id = ContactAccessor.getInstance().ensureSampleGroupExists(context, v);
					groups.put(v, id);
				}
				GroupMembershipKind group = new GroupMembershipKind();
				group.setGroupId(id);
				group.setGroupSource(v);
				contact.getGroups().add(group);
			} else if (name.equals("X-MSN") || name.equals("X-QQ")) {
				// the type is written as the protocol (ContactOperations.addIm)
				ImKind im = new ImKind();
				im.setValue(v);
				im.setProtocol(name.equals("X-MSN") ? 1 : 4);
				im.setType(im.getProtocol());
				contact.getIms().add(im);
			} else if (name.equals("NOTE")) {
				NoteKind note = new NoteKind();
				note.setNote(v);
				contact.getNotes().add(note);
			} else if (name.equals("ORG")) {
				// The ORG value is split into seven parts in OrganizationKind.toString order.
				// ORG:A;B sets company A and department B and leaves the rest null.
				String[] p = parts(v, 7);
				OrganizationKind org = new OrganizationKind();
				org.setCompany(p[0]);
				org.setDepartment(p[1]);
				org.setTitle(p[2]);
				org.setJobDescription(p[3]);
				org.setSymbol(p[4]);
				org.setPhoneticName(p[5]);
				org.setOfficeLocation(p[6]);
				contact.getOrganizations().add(org);
			} else if (name.equals("X-CHILD") || name.equals("X-SPOUSE")) {
				RelationKind relation = new RelationKind();
				relation.setName(v);
				relation.setType(name.equals("X-CHILD") ? 3 : 14);
				contact.getRelations().add(relation);
			} else if (name.startsWith("TEL;")) {
				PhoneKind phone = new PhoneKind();
				phone.setNumber(v);
				phone.setType(phoneType(name));
				contact.getPhones().add(phone);
			} else if (name.startsWith("ADR;")) {
				// The ADR value is split into eight parts in StructuredPostalKind.toString order,
				// with the formatted address last.
				String[] p = parts(v, 8);
				StructuredPostalKind postal = new StructuredPostalKind();
				postal.setPobox(p[0]);
				postal.setNeighborhood(p[1]);
				postal.setStreet(p[2]);
				postal.setCity(p[3]);
				postal.setRegion(p[4]);
				postal.setPostcode(p[5]);
				postal.setCountry(p[6]);
				postal.setFormatted_address(p[7]);
				postal.setType(name.equals("ADR;HOME") ? 1 : name.equals("ADR;WORK") ? 2 : 3);
				contact.getStructuredPostals().add(postal);
			} else if (name.equals("URL") || name.startsWith("URL;")) {
				WebsiteKind website = new WebsiteKind();
				website.setUrl(v);
				website.setType(name.equals("URL") ? 1 : name.equals("URL;HOME") ? 4
						: name.equals("URL;WORK") ? 5 : 7);
				contact.getWebsites().add(website);
			}
		}
	}

	/** The phone type codes of the TEL lines RawContact writes. */
	private static int phoneType(String name) {
		// Matches the whole property name exactly, so the same parameters in another order, such
		// as TEL;HOME;VOICE, fall through to 7.
		if (name.equals("TEL;VOICE;HOME")) {
			return 1;
		} else if (name.equals("TEL;CELL")) {
			return 2;
		} else if (name.equals("TEL;VOICE;WORK")) {
			return 3;
		} else if (name.equals("TEL;FAX;WORK")) {
			return 4;
		} else if (name.equals("TEL;FAX;HOME")) {
			return 5;
		} else if (name.equals("TEL;PAGER")) {
			return 6;
		} else if (name.equals("TEL;CELL;WORK")) {
			return 17;
		} else if (name.equals("TEL;FAX;OTHER")) {
			return 13;
		} else if (name.equals("TEL;CAR")) {
			return 9;
		}
		return 7;
	}

	/** A value's ';'-separated parts (unescaped), as many as asked, missing ones null. */
	private static String[] parts(String value, int count) {
		// A limit of -1 keeps trailing empty parts so that positions stay aligned. The lookbehind
		// leaves an escaped semicolon inside its part, and it is unescaped after the split.
		// Example: A\;B;;C with count 4 gives A;B, null, C and null, and parts beyond count are
		// dropped.
		String[] split = PARTS.split(value, -1);
		String[] parts = new String[count];
		for (int i = 0; i < count && i < split.length; i++) {
			parts[i] = split[i].length() == 0 ? null : split[i].replace("\\;", ";");
		}
		return parts;
	}
}
