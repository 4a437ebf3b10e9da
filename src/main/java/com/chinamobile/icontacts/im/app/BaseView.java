/*
 * A LinearLayout base that, in its constructor, optionally inflates a layout to fill itself. It
 * then runs empty setup hooks that subclasses override.
 */
package com.chinamobile.icontacts.im.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class BaseView extends LinearLayout
{
    protected Context mContext;
    
    public BaseView(Context ctx, int layoutId)
    {
        super(ctx);
        mContext = ctx;
        setContentView(layoutId);
        throwInitFunc(ctx);
    }
    
    private void throwInitFunc(Context ctx)
    {
        // The hooks run in a fixed order: fields, views, receivers, listeners, data. They run
        // inside the superclass constructor, so a subclass's field initializers run afterwards and
        // overwrite values the hooks set on those fields.
        initVar(ctx);
        initView();
        addReceiver();
        addListener();
        initData();
    }
    
    public BaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        throwInitFunc(context);
    }
    
    private void setContentView(int id)
    {
        LayoutInflater inft = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inft.inflate(id, null);
        
        // The inflated root fills this layout in both directions.
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    protected void initVar(Context ctx)
    {
        
    }

    protected synchronized void initData()
    {
        
    }

    protected void initView()
    {
        
    }

    protected void addReceiver()
    {
        
    }

    protected void addListener()
    {
        
    }

}
