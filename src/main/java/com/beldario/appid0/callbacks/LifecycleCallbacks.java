/*
 * Two no-argument hooks, refreshView and dispose; implementers define what each does.
 */
package com.beldario.appid0.callbacks;

public interface LifecycleCallbacks {
    void refreshView();
    void dispose();
}
