/*
 * Shows an editable APN form in a dialog and passes the edited values to a listener. Callers set
 * the listener, may call isModifyAccount before the view exists to choose whether the user,
 * password and mode rows show, and call syncAPN to push values in. syncAPN stores the values in
 * fields so onViewCreated can fill the form later, and also writes them straight into the widgets
 * when the view is bound. The get-info button asks the listener to refresh, and the modify button
 * reads the form, reports it and closes the dialog.
 */
package com.soltavex.production.check.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.soltavex.production.check.R;

public class ModifyAPNDialog extends DialogFragment {

    @BindView(R.id.et_apn)
    EditText etApn;
    @BindView(R.id.btn_get_info)
    Button btnGetInfo;
    @BindView(R.id.btn_modify)
    Button btnModify;
    @BindView(R.id.et_user)
    EditText etUser;
    @BindView(R.id.et_pwd)
    EditText etPwd;
    @BindView(R.id.rb_effective)
    RadioButton rbEffective;
    @BindView(R.id.rb_invalid)
    RadioButton rbInvalid;
    @BindView(R.id.rb_group)
    RadioGroup rbGroup;
    @BindView(R.id.vg_user)
    LinearLayout vgUser;
    @BindView(R.id.vg_pwd)
    LinearLayout vgPwd;
    @BindView(R.id.vg_mode)
    LinearLayout vgMode;
    Unbinder unbinder;

    private OnModifyAPNListener listener;

    /**
     * The cached values start as empty strings, so the setText calls in onViewCreated have text to
     * show even when syncAPN was never called.
     */
    private String apn = "";
    private String user = "";
    private String pwd = "";
    private String apnMode = "";

    /**
     * Only onViewCreated reads this flag, so a change after the view is built has no effect until
     * the view is created again.
     */
    private boolean isModify = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_modify_apn, container, false);
        // Binding must happen here, before onViewCreated uses the bound views; the returned
        // Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etApn.setText(apn);
        etUser.setText(user);
        etPwd.setText(pwd);

        // An empty mode leaves the radio group as the layout defines it; "0" selects the invalid
        // button, and any other value, such as "1", selects the effective one.
        if (!TextUtils.isEmpty(apnMode)) {
            rbGroup.check(apnMode.equals("0") ? R.id.rb_invalid : R.id.rb_effective);
        }

        btnGetInfo.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRefresh();
            }
        });

        btnModify.setOnClickListener(v -> {
            if (listener != null) {
                String apn = etApn.getText().toString().trim();
                String user = etUser.getText().toString().trim();
                String pwd = etPwd.getText().toString().trim();
                // Any checked id other than rb_invalid, including no selection, is sent as "1".
                String mode = rbGroup.getCheckedRadioButtonId() == R.id.rb_invalid ? "0" : "1";

                listener.onModify(apn, user, pwd, mode);
                // The dialog closes only when a listener is set; with no listener a tap does
                // nothing.
                dismiss();
            }
        });

        if (isModify) {
            vgPwd.setVisibility(View.VISIBLE);
            vgUser.setVisibility(View.VISIBLE);
            vgMode.setVisibility(View.VISIBLE);
        } else {
            vgPwd.setVisibility(View.GONE);
            vgUser.setVisibility(View.GONE);
            vgMode.setVisibility(View.GONE);
        }
    }

    public void setOnModifyAPNListener(OnModifyAPNListener listener) {
        this.listener = listener;
    }

    public void syncAPN(String apn, String user, String pwd, String apnMode) {
        this.apn = apn;
        this.user = user;
        this.pwd = pwd;
        this.apnMode = apnMode;

        // etApn stands for all bound views here: it is non-null only between binding and
        // unbinding, and outside that window only the fields are updated for the next
        // onViewCreated.
        if (etApn != null) {
            etApn.setText(apn);
            etUser.setText(user);
            etPwd.setText(pwd);
            if (!TextUtils.isEmpty(apnMode)) {
                rbGroup.check(apnMode.equals("0") ? R.id.rb_invalid : R.id.rb_effective);
            }

        }
    }

    public void isModifyAccount(boolean isModify) {
        this.isModify = isModify;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This nulls the view fields, which is how syncAPN later knows the widgets are gone.
        unbinder.unbind();
    }

    public interface OnModifyAPNListener {
        void onModify(String apn, String acc, String pwd, String mode);

        void onRefresh();
    }

}
