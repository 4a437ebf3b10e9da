/*
 * Base class for attachment previews. It maps MmsViewInterface's boolean visibility onto View
 * visibility and gives the other interface methods shown here empty bodies. Each subclass then
 * overrides only the setter for its own media kind.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * 编辑框上方的彩信附件预览（由 AttachmentEditor 从 ViewStub 展开）。预览只显示附件，
 * 不播放媒体，所以播放、定位和文字等与本附件种类无关的方法什么也不做。
 */
public abstract class AttachmentView extends LinearLayout implements MmsViewInterface {

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setVisibility(boolean show) {
		// A hidden preview uses GONE rather than INVISIBLE, so it takes no space in the layout.
		setVisibility(show ? VISIBLE : GONE);
	}

	@Override
	public void initView() {
	}

	@Override
	public void setImageRegionFit(String fit) {
	}

	@Override
	public void setImage(Bitmap bitmap, Uri contentUri) {
	}

	@Override
	public void setImageVisibility(boolean visible) {
	}

	@Override
	public void setText(String name, String text) {
	}

	@Override
	public void setTextVisibility(boolean visible) {
	}

	@Override
	public void setVideo(String name, Uri uri) {
	}

	@Override
	public void setVideoVisibility(boolean visible) {
	}

	@Override
	public void setAudio(Uri audioUri, String name, Map<String, ?> extras) {
	}

	@Override
	public void stopAudio() {
	}

	@Override
	public void startAudio() {
	}

	@Override
	public void seekAudio(int time) {
	}

	@Override
	public void pauseAudio() {
	}

	@Override
	public void stopVideo() {
	}

	@Override
	public void startVideo() {
	}

	@Override
	public void pauseVideo() {
	}

	@Override
	public void seekVideo(int time) {
	}

	@Override
	public void reset() {
	}
}
