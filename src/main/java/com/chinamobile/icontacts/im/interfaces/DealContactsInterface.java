package com.chinamobile.icontacts.im.interfaces;

/**
 * 联系人处理操作的回调接口
 */
public interface DealContactsInterface {
    
    /**
     * 处理完成
     * @param type 执行结果的类型
     * @param flag 执行结果标志
     */
    void DealDidFinished(int type,int flag);
    
    /**
     * 操作取消时回调
     * @param flag 结果标志
     * @param sign 其它相关标志
     */
    void DidCanceled(int flag,int sign);
    
    /**
     * 错误报告
     * @param title 错误信息
     * @param what 类型
     */
    void ErrorReport(String title,int what);
    
    /**
     * 报告当前进度
     * @param type 类型
     * @param threadIndex 当前进行到那个线程的索引
     * @param allThreadCount 总共有多少个线程
     */
    void DealCurrentStatus(int type,int threadIndex,int allThreadCount);
    
}
