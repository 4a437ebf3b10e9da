package com.chinamobile.icontacts.im.interfaces;

/**
 * Callback for duplicate-contact handling; the count and types of args depend on the calling
 * method.
 */
public interface HandleDuplicateContacts {

    /**
     * 结果回调
     * @param args 参数 请参照具体调用的方法确定数据类型
     */
    void onPostExecute(Object... args);
}
