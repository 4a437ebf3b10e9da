/*
 * Email entry with no members beyond those inherited from BaseAddress.
 */
package com.chinamobile.icontacts.im.model;

public class Email extends BaseAddress {

}
