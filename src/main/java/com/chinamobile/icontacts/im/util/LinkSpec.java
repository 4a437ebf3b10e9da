package com.chinamobile.icontacts.im.util;

class LinkSpec {
    /** The URL to link to */
    String url;

    /** The starting and ending position in the text */
    int start;
    int end;
}
