package com.chinamobile.icontacts.im.message.model;

/**
 * 幻灯片版面中的一个区域（图片区或文字区），以区域名标识。
 */
public class RegionModel {

	/** 区域名，如 "Image"、"Text" */
	private final String mRegionId;

	public RegionModel(String regionId) {
		mRegionId = regionId;
	}
}
