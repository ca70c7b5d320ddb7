/*
 * Callback contract a screen implements so network observers can show and hide a progress dialog
 * and hand over their subscriptions.
 */
package com.soltavex.production.check.network;

import io.reactivex.disposables.Disposable;

/**
 * 这个类属于公共类
 */
public interface BaseImpl {

    void showProgress(String title);

    void dismissProgress();

    boolean addRcDestroy(Disposable d);


    void remove(Disposable disposable);
}
