/*
 * Carries one raw contact as a Parcelable or through Java serialization. writeToParcel writes the
 * fields in a fixed order: the three string sets as Serializable values, and the photo as a length
 * followed by its bytes. Any reader must consume the fields in that same order. The setters store
 * the given sets and photo array by reference.
 */
package com.chinamobile.icontacts.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashSet;

/**
 * 通讯录中的一个原始联系人（raw contact）：姓名、号码、邮箱、所在组和头像。
 * 查找与合并重复联系人时使用；子类 CapacityContact 的 CREATOR 按 writeToParcel 的顺序读回。
 */
public class RawContact implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	/* 1 表示有头像，头像数据在 data 中 */
	private int hasPhoto;
	private long contactId;
	private long rawContactId;
	private String name;
	private HashSet<String> mobile;
	private HashSet<String> email;
	/* 所在组的ID */
	private HashSet<String> groups;
	private byte[] data;

	public int isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(int hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getRawContactId() {
		return rawContactId;
	}

	public void setRawContactId(long rawContactId) {
		this.rawContactId = rawContactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public HashSet<String> getMobile() {
		return mobile;
	}

	public void setMobile(HashSet<String> mobile) {
		this.mobile = mobile;
	}

	public HashSet<String> getEmail() {
		return email;
	}

	public void setEmail(HashSet<String> email) {
		this.email = email;
	}

	public HashSet<String> getGroups() {
		return groups;
	}

	public void setGroups(HashSet<String> groups) {
		this.groups = groups;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 顺序：hasPhoto、contactId、rawContactId、name、mobile、email、groups、头像长度（无头像为 -1）及头像数据
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(hasPhoto);
		out.writeLong(contactId);
		out.writeLong(rawContactId);
		out.writeString(name);
		out.writeSerializable(mobile);
		out.writeSerializable(email);
		out.writeSerializable(groups);
		// A missing photo is written as length -1 with no array after it, so a reader can tell it
		// apart from an empty photo of length 0.
		if (data == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(data.length);
			// writeByteArray also writes its own length, so the int written before it is an extra
			// marker that a reader checks first.
			out.writeByteArray(data);
		}
	}
}
