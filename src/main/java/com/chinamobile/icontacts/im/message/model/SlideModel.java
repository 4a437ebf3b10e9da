/*
 * One slide holding at most one media of each of four kinds. add puts a Model into its slot by
 * runtime type, and size sums the media sizes in getMedia order.
 */
package com.chinamobile.icontacts.im.message.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 幻灯片的一帧：至多一张图片、一段文字、一段音频和一段视频。
 */
public class SlideModel {

	private ImageModel mImage;
	private TextModel mText;
	private AudioModel mAudio;
	private VideoModel mVideo;

	/**
	 * 放入一个媒体，替换本帧中同类的媒体。
	 */
	public void add(Model media) {
		// A Model of any other subclass is ignored, and so is null, which matches no instanceof
		// test.
		if (media instanceof ImageModel) {
			mImage = (ImageModel) media;
		} else if (media instanceof TextModel) {
			mText = (TextModel) media;
		} else if (media instanceof AudioModel) {
			mAudio = (AudioModel) media;
		} else if (media instanceof VideoModel) {
			mVideo = (VideoModel) media;
		}
	}

	public boolean hasImage() {
		return mImage != null;
	}

	public ImageModel getImage() {
		return mImage;
	}

	public boolean hasText() {
		return mText != null;
	}

	public TextModel getText() {
		return mText;
	}

	public boolean hasAudio() {
		return mAudio != null;
	}

	public AudioModel getAudio() {
		return mAudio;
	}

	public boolean hasVideo() {
		return mVideo != null;
	}

	public VideoModel getVideo() {
		return mVideo;
	}

	/**
	 * 本帧各媒体的字节数之和（0 表示本帧没有内容）。
	 */
	public int size() {
		long size = 0;
		for (Model media : getMedia()) {
			size += media.getMediaSize();
		}
		// The long sum is capped at Integer.MAX_VALUE so that very large media cannot wrap to a
		// negative int.
		return (int) Math.min(size, Integer.MAX_VALUE);
	}

	/**
	 * 本帧的媒体，按图片、文字、音频、视频的顺序。
	 */
	List<Model> getMedia() {
		List<Model> media = new ArrayList<Model>(4);
		if (mImage != null) media.add(mImage);
		if (mText != null) media.add(mText);
		if (mAudio != null) media.add(mAudio);
		if (mVideo != null) media.add(mVideo);
		return media;
	}
}
