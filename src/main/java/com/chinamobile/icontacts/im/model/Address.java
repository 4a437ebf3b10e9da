/*
 * Subclass of BaseAddress with no members of its own; BlackWhite stores its phone numbers as
 * these.
 */
package com.chinamobile.icontacts.im.model;

public class Address extends BaseAddress {

}
