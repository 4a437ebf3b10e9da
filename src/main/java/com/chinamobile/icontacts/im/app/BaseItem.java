/*
 * Base class for row views that reuse BaseView's inflate-and-setup chain. Subclasses fill
 * themselves from a data item and its position in bind, and release it in unbind.
 */
package com.chinamobile.icontacts.im.app;

import android.content.Context;
import android.util.AttributeSet;

public abstract class BaseItem<T> extends BaseView
{
    
    public BaseItem(Context ctx, int layoutId)
    {
        super(ctx, layoutId);
        mContext = ctx;
    }
    
    public BaseItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }
    
    public abstract void bind(T data, int position);
    
    public abstract void unbind();
    
}
