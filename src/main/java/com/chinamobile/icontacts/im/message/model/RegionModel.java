package com.chinamobile.icontacts.im.message.model;

/**
 * 幻灯片版面中的一个区域（图片区或文字区）。
 */
public class RegionModel {
}
