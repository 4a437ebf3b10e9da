/*
 * Holds one login result: credentials, user and session identifiers, device ids, a state code and
 * a success flag. The fields are set through getters and setters and sent between components as a
 * Parcelable. writeToParcel and CREATOR must write and read the twelve values in the same order,
 * or every value read after the first mismatch lands in the wrong field.
 */
package com.chinamobile.icontacts.im.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthEntity implements Parcelable {

	/**
	 * Reads in the order writeToParcel writes: password, phonenumber, result, result_content,
	 * user_id_139, session, sessionkey, state, imei, device_id, info, then the login flag. If a
	 * field is added or moved in one method, make the same change in the other.
	 */
	public static final Parcelable.Creator<AuthEntity> CREATOR = new Parcelable.Creator<AuthEntity>() {
		@Override
		public AuthEntity createFromParcel(Parcel source) {
			AuthEntity authEntity = new AuthEntity();
			authEntity.password = source.readString();
			authEntity.phonenumber = source.readString();
			authEntity.result = source.readString();
			authEntity.result_content = source.readString();
			authEntity.user_id_139 = source.readString();
			authEntity.session = source.readString();
			authEntity.sessionkey = source.readString();
			authEntity.state = source.readInt();
			authEntity.imei = source.readString();
			authEntity.device_id = source.readString();
			authEntity.info = source.readString();
			// The boolean travels as an int; any non-zero value reads back as true.
			authEntity.isLoginSuccess = source.readInt() != 0;
			return authEntity;
		}

		@Override
		public AuthEntity[] newArray(int size) {
			return new AuthEntity[size];
		}
	};

	private String password;
	private String phonenumber;
	private String user_id_139;
	
	/**
	 * A new instance reports result "success", state -1 and isLoginSuccess true until they are
	 * set, so a result that was never filled in looks like a success.
	 */
	private String result = "success";
	private String result_content = " ";
	private String session;
	private String info;
	private int state =-1;
	private String imei;
	private String device_id;
	private boolean isLoginSuccess = true;
	
	private String sessionkey;
	
	public String getSessionkey() {
		return sessionkey;
	}

	public void setSessionkey(String sessionkey) {
		this.sessionkey = sessionkey;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
	
	public void set_PhoneNumber(String pm) {
		this.phonenumber = pm;
	}
	
	public String get_PhoneNumber() {
		return this.phonenumber;
	}

	public void setdevice_id(String device_id){
		this.device_id = device_id;
	}
	
	public String getdevice_id(){
		return this.device_id;
	}
	
	public void set_session(String _session) {
		this.session = _session;
	}
	
	public String get_session() {
		return this.session;
	}
	
	
	public void set_user_id_139(String _user_id_139) {
		this.user_id_139 = _user_id_139;
	}
	
	public String get_user_id_139() {
		return this.user_id_139;
	}
	
	
	public void set_password(String _password) {
		this.password = _password;
	}
	
	public String get_password() {
		// Returns "" instead of null, so callers can use the password without a null check.
		return (password == null) ? "" : this.password;
	}
	
	
	public void set_result(String _result) {
		this.result = _result;
	}
	
	public String get_result() {
		return this.result;
	}
	
	
	public void set_result_content(String _result_content) {
		this.result_content = _result_content;
	}
	
	public String get_result_content() {
		return this.result_content;
	}


	public void setIsLoginSuccess(boolean isLoginSuccess) {
		this.isLoginSuccess = isLoginSuccess;
	}
	
	public boolean getIsLoginSuccess() {
		return this.isLoginSuccess;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(password);
		dest.writeString(phonenumber);
		dest.writeString(result);
		dest.writeString(result_content);
		dest.writeString(user_id_139);
		dest.writeString(session);
		dest.writeString(sessionkey);
		dest.writeInt(state);
		dest.writeString(imei);
		dest.writeString(device_id);
		dest.writeString(info);
		// Written as 1 or 0, because Parcel is only used here with int and String values.
		dest.writeInt(isLoginSuccess ? 1 : 0);
	}

	/**
	 * Clears only the phone number, session, user id and password. sessionkey, imei, device_id,
	 * info, result, result_content, state and the login flag keep their values.
	 */
	public void clear() {
		phonenumber = null;
		session = null;
		user_id_139 = null;
		password = null;
	}

}
