/*
 * Pairs a string key with a Drawable; both are set once in the constructor and exposed through
 * getters.
 */
package com.chinamobile.icontacts.im.message.model;

import android.graphics.drawable.Drawable;

public class Face {

    private String mFaceKey;
    private Drawable mFaceBitmap;

    public String getKey() {
        return mFaceKey;
    }

    public Face(String key, Drawable bitmap) {
        mFaceKey = key;
        mFaceBitmap = bitmap;
    }

    public Drawable getDrawable() {
        return mFaceBitmap;
    }
}
