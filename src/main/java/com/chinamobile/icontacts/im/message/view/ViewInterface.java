package com.chinamobile.icontacts.im.message.view;

public interface ViewInterface {
    /**
     * 设置显示状态
     * @param show 是否显示
     */
    public void setVisibility(boolean show);
    /**
     * 获得宽度
     * @return 宽度
     */
    public int getWidth();
    public int getHeight();
    public void reset();
}
