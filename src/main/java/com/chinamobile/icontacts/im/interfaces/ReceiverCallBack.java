/*
 * Declares one hook taking a context and intent, plus three ReceiveResult overloads that
 * implementers use to receive a result; it holds no state.
 */
package com.chinamobile.icontacts.im.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * 简单回调，无可扩充参数
 */
public interface    ReceiverCallBack {

    public void onReceive(Context arg0, Intent arg1);
    
    public void ReceiveResult(int TYPE,String result);
     
    public void ReceiveResult(String action,String data);
    
    public void ReceiveResult(String phone,String code,Object obj);
    
}
