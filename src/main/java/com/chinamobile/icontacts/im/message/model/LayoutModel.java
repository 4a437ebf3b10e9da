/*
 * Holds an image region and a text region created with the layout, and the getters return those
 * same instances on every call.
 */
package com.chinamobile.icontacts.im.message.model;

/**
 * 幻灯片的版面：一个图片区和一个文字区。
 */
public class LayoutModel {

	private final RegionModel mImageRegion = new RegionModel();
	private final RegionModel mTextRegion = new RegionModel();

	public RegionModel getImageRegion() {
		return mImageRegion;
	}

	public RegionModel getTextRegion() {
		return mTextRegion;
	}
}
