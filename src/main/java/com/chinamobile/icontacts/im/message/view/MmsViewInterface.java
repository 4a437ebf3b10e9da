/*
 * Declares the calls an MMS slide view must accept: setting, showing or hiding image, text, video
 * and audio parts, and starting, pausing, stopping and seeking audio and video playback. It adds
 * these to the members of ViewInterface.
 */
package com.chinamobile.icontacts.im.message.view;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * The minimal set of methods that an MMS view must implement.
 */
public interface MmsViewInterface extends ViewInterface {
    public void initView();
    public void setImageRegionFit(String fit);
    public void setImage(Bitmap bitmap, Uri contentUri);
    public void setImageVisibility(boolean visible);

    public void setText(String name, String text);
    public void setTextVisibility(boolean visible);

    public void setVideo(String name, Uri uri);
    public void setVideoVisibility(boolean visible);

    /**
     * Takes the audio URI, a display name and a map of extras whose keys and value types are left
     * to each implementation.
     */
    public void setAudio(Uri audioUri, String name, Map<String, ?> extras);
    public void stopAudio();
    public void startAudio();
    public void seekAudio(int time);
    public void pauseAudio();
    public void stopVideo();
    public void startVideo();
    public void pauseVideo();
    public void seekVideo(int time);
    
}
