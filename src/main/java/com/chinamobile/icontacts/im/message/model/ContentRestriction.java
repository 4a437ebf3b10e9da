package com.chinamobile.icontacts.im.message.model;

import android.content.ContentResolver;

import com.chinamobile.icontacts.im.message.exception.ContentRestrictionException;

/**
 * Interface to enforce MMS content policies.
 */
public interface ContentRestriction {
    /**
     * Check if the message size is over limitation.
     * @param dataSize The data to be added to the message
     * @param currentSize The current size of the message
     * @param resolver The ContentResolver is used to get current message size
     * @throws ContentRestrictionException if size is not acceptable.
     */
    public void checkMessageSize(int dataSize, int currentSize, ContentResolver resolver)
            throws ContentRestrictionException;

    /**
     * @throws ContentRestrictionException if audio content type is restricted.
     */
    public void checkAudioContentType(String contentType) throws ContentRestrictionException;


    /**
     * @throws ContentRestrictionException if video content type is restricted.
     */
    public void checkVideoContentType(String contentType) throws ContentRestrictionException;

    /**
     * @throws ContentRestrictionException if image content type is restricted.
     */
    public void checkImageContentType(String contentType) throws ContentRestrictionException;

    /**
     * @throws ContentRestrictionException if image resolution is restricted.
     */
    public void checkResolution(int width, int height) throws ContentRestrictionException;
}
