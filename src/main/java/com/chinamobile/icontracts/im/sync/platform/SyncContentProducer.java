package com.chinamobile.icontracts.im.sync.platform;

import com.chinamobile.icontracts.im.sync.model.Auth;
import com.chinamobile.icontracts.im.sync.model.RawContact;
import com.chinamobile.icontracts.im.sync.model.SyncStateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * The body of a request to the sync server: the action and the account as "key=value" lines, then
 * what the action sends: nothing (the session check), the contacts read into Updata.txt
 * (BEGIN:DATA ... END:DATA, the whole body gzip-compressed, as the request's COMPRESS header
 * says), the JSON of the contact calls (BEGIN:JSON ... END:JSON), the user ids to delete, or the
 * ids the phone gave to what the server sent (BEGIN:MAP ... END:MAP).
 */
public class SyncContentProducer implements ContentProducer {

	private final int mAction;
	private final Auth mAuth;
	private String mJson;
	private List<?> mUserIds;
	private File mFile;
	private VCardProperty mProperty;

	public SyncContentProducer(int action, Auth auth) {
		mAction = action;
		mAuth = auth;
	}

	public SyncContentProducer(int action, Auth auth, String json) {
		this(action, auth);
		mJson = json;
	}

	public SyncContentProducer(int action, Auth auth, List<?> userIds) {
		this(action, auth);
		mUserIds = userIds;
	}

	/**
	 * The session check that opens a sync: the account alone.
	 */
	public SyncContentProducer(int action, Auth auth, boolean session) {
		this(action, auth);
	}

	public SyncContentProducer(int action, Auth auth, File file) {
		this(action, auth);
		mFile = file;
	}

	public SyncContentProducer(int action, Auth auth, VCardProperty property) {
		this(action, auth);
		mProperty = property;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		OutputStream out = outstream;
		GZIPOutputStream gzip = null;
		if (mFile != null) {
			gzip = new GZIPOutputStream(outstream);
			out = gzip;
		}
		StringBuilder sb = new StringBuilder();
		line(sb, "action", String.valueOf(mAction));
		line(sb, "userid", mAuth.getUserId());
		line(sb, "session", mAuth.getSession());
		line(sb, "username", mAuth.getUsername());
		line(sb, "imei", mAuth.getImei());
		line(sb, "uuid", mAuth.getDeviceId());
		line(sb, "version", mAuth.getApkVersion());
		line(sb, "token", mAuth.getToken());
		line(sb, "from", ContactManager.getInstance().getFrom());
		if (mJson != null) {
			sb.append("BEGIN:JSON\n").append(mJson).append("\nEND:JSON\n");
		}
		if (mUserIds != null) {
			sb.append("ids=");
			for (int i = 0; i < mUserIds.size(); i++) {
				sb.append(i == 0 ? "" : ",").append(mUserIds.get(i));
			}
			sb.append('\n');
		}
		if (mProperty != null) {
			sb.append("BEGIN:MAP\n");
			for (RawContact contact : mProperty.getNewContacts()) {
				sb.append(contact.getMApItem());
			}
			for (RawContact contact : mProperty.getUpdateContacts()) {
				sb.append(contact.getMApItem());
			}
			for (RawContact contact : mProperty.getDeleteContacts()) {
				sb.append(contact.getMApItem());
			}
			for (SyncStateInfo state : mProperty.getServerStates()) {
				sb.append(state.getState()).append(':').append(state.getContactId()).append(':')
						.append(state.getServerContactId()).append('\n');
			}
			sb.append("END:MAP\n");
		}
		if (mFile != null) {
			sb.append("BEGIN:DATA\n");
		}
		out.write(sb.toString().getBytes("UTF-8"));
		if (mFile != null) {
			if (mFile.exists()) {
				InputStream in = new FileInputStream(mFile);
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			}
			out.write("END:DATA\n".getBytes("UTF-8"));
			gzip.finish();
		}
		out.flush();
	}

	private static void line(StringBuilder sb, String key, String value) {
		sb.append(key).append('=').append(value == null ? "" : value).append('\n');
	}
}
