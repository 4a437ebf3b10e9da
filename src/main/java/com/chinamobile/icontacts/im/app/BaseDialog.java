/*
 * Defines the contract for dialog wrappers: set up fields and the dialog, show it, optionally with
 * a message, then hide it.
 */
package com.chinamobile.icontacts.im.app;

public abstract class BaseDialog
{
    public abstract void initVars();
    
    public abstract void initDialog();
    
    public abstract void show();
    
    public abstract void show(String text);
    
    public abstract void show(int msg);
    
    public abstract void hide();
}
