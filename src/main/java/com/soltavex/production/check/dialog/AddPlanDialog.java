/*
 * Dialog fragment that collects one authorization code and hands it to a listener. ButterKnife
 * binds the code field and confirm button when the view is inflated and unbinds them when it is
 * destroyed. The confirm click rejects empty input with a toast and otherwise notifies the
 * listener, if any, and closes.
 */
package com.soltavex.production.check.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.soltavex.production.check.R;
import com.soltavex.production.check.utils.ToastUtil;

public class AddPlanDialog extends DialogFragment {

    private OnAddPlanListener listener;
    @BindView(R.id.et_authorization_code)
    EditText etAuthorizationCode;
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_plan, container, false);
        // The Unbinder is kept so onDestroyView can clear the bound views; the click handler
        // relies on these fields being set.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initListener();
    }

    private void initListener() {
        btnConfirm.setOnClickListener(v -> {
            String code = etAuthorizationCode.getText().toString();
            // Only empty text is rejected: nothing is trimmed, so a code made of spaces passes and
            // reaches the listener unchanged.
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showShortToast(getString(R.string.authorization_code_cannot_be_empty));
                return;
            }
            if (listener != null) {
                listener.onConfirm(code);
            }
            // Dismisses even when no listener is set, in which case the entered code is dropped.
            dismiss();
        });
    }

    private void initView() {

    }

    public interface OnAddPlanListener {
        void onConfirm(String code);
    }

    public void setOnAddPlanListener(OnAddPlanListener listener) {
        this.listener = listener;
    }
}
