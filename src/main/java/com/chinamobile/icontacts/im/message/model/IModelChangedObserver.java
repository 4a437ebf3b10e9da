/*
 * Callback that receives a changed Model and whether its data changed.
 */
package com.chinamobile.icontacts.im.message.model;

public interface IModelChangedObserver {
    void onModelChanged(Model model, boolean dataChanged);
}
