/*
 * Base activity that ties RxJava disposables and the shared loading dialog to its lifecycle.
 * onCreate creates the disposable set, addRcDestroy and remove use it while the activity lives,
 * and onDestroy disposes all of it at once and drops the dialog. Subclasses must call
 * super.onCreate before adding disposables.
 */
package com.soltavex.production.check.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltavex.production.check.custom.MyHttpLoadingDialog;
import com.soltavex.production.check.network.BaseImpl;
import com.soltavex.production.check.utils.CommonUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseActivity extends AppCompatActivity implements BaseImpl {

    /**
     * Non-null only from onCreate until onDestroy; addRcDestroy and remove throw
     * IllegalStateException whenever it is null.
     */
    private CompositeDisposable disposablesDestroy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.add(this);
        disposablesDestroy = new CompositeDisposable();
    }

    @Override
    public boolean addRcDestroy(Disposable disposable) {
        if (disposablesDestroy == null) {
            throw new IllegalStateException("addUtilDestroy should be called between onCreate and onDestroy");
        } else {
            disposablesDestroy.add(disposable);
            return true;
        }
    }

    @Override
    public void remove(Disposable disposable) {
        if (disposablesDestroy == null) {
            throw new IllegalStateException("remove should not be called after onDestroy");
        } else {
            disposablesDestroy.remove(disposable);
        }
    }

    @Override
    public void showProgress(String msg) {
        MyHttpLoadingDialog.show(this, false, msg);
    }

    @Override
    public void dismissProgress() {
        MyHttpLoadingDialog.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposablesDestroy == null) {
            throw new IllegalStateException("onDestroy called multiple times or onCreate not called");
        }
        remove(disposablesDestroy);
        disposablesDestroy.dispose();
        // Nulling the field makes any later addRcDestroy, remove or repeated onDestroy throw
        // rather than touch a disposed set.
        disposablesDestroy = null;
        // Cancels the shared dialog and clears its static reference, so the dialog and its context
        // are no longer held after this activity ends.
        MyHttpLoadingDialog.destroy();
    }
}
