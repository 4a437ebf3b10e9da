/*
 * Package-private padding character and encoding alphabet shared by this package.
 */
package com.chinamobile.icontacts.im.util;

class Shared{
    static char pad = '=';
    static String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"; // base64 charset
}
