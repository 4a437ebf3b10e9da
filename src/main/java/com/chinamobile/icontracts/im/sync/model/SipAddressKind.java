/*
 * SIP address entry that reuses EmailKind's fields and behaviour, adding nothing.
 */
package com.chinamobile.icontracts.im.sync.model;

public class SipAddressKind extends EmailKind {
}
