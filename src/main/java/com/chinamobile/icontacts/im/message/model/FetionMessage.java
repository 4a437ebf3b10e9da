/*
 * SMS message that also carries a user URI and a user ID.
 */
package com.chinamobile.icontacts.im.message.model;

public class FetionMessage extends SmsMessage {

    private String mUserUri;
    private String mUserId;

    public void setUserUri(String userUri) {
        mUserUri = userUri;
    }

    public String getUserUri() {
        return mUserUri;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Calls the SmsMessage overload first, so body, addresses and date are copied before the two
     * Fetion fields.
     */
    public void fillValues(FetionMessage m) {
        super.fillValues(m);
        setUserUri(m.getUserUri());
        setUserId(m.getUserId());
    }
}
