/*
 * Describes one skin: its name, a Context tied to it and a thumbnail drawable, all null until set.
 */
package com.chinamobile.icontacts.im.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SkinPackageInfo {
	private String mSkinName;
	private Context mSkinContext;
	private Drawable mThumbnail;

	public void setSkinContext(Context context) {
		mSkinContext = context;
	}

	public Context getSkinContext() {
		return mSkinContext;
	}

	public void setThumbnail(Drawable bitmap) {
		mThumbnail = bitmap;
	}

	public Drawable getThumbnail() {
		return mThumbnail;
	}

	public void setSkinName(String name) {
		mSkinName = name;
	}

	public String getSkinName() {
		return mSkinName;
	}

}
