/*
 * Shows a server address form with a port field and an IP-or-domain choice, and reports edits to a
 * listener. syncIp stores the address, port and mode for onViewCreated to show and, when both text
 * fields are bound, writes them into the widgets at once. The get-info button asks the listener to
 * refresh, and the modify button reads the trimmed texts and the selected mode, reports them and
 * dismisses the dialog.
 */
package com.soltavex.production.check.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.soltavex.production.check.R;

public class ModifyIPDialog extends DialogFragment {

    @BindView(R.id.et_ip)
    EditText etIp;
    @BindView(R.id.et_port)
    EditText etPort;
    @BindView(R.id.btn_get_info)
    Button btnGetInfo;
    @BindView(R.id.btn_modify)
    Button btnModify;
    @BindView(R.id.rb_ip)
    RadioButton rbIp;
    @BindView(R.id.rb_domain)
    RadioButton rbDomain;
    @BindView(R.id.rb_group)
    RadioGroup rbGroup;
    Unbinder unbinder;

    private OnModifyIPListener listener;

    /**
     * These fields stay null until syncIp is called, so onViewCreated may pass null to setText.
     */
    private String port;
    private String ipMode;
    private String ip;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_modify_ip, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etIp.setText(ip);
        etPort.setText(port);

        if (!TextUtils.isEmpty(ipMode)) {
            // Mode "0" picks the IP button, and any other non-empty value, such as "1", picks the
            // domain button.
            rbGroup.check(ipMode.equals("0") ? R.id.rb_ip : R.id.rb_domain);
        }

        btnGetInfo.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRefresh();
            }
        });

        btnModify.setOnClickListener(v -> {
            if (listener != null) {
                String ip = etIp.getText().toString().trim();
                String port = etPort.getText().toString().trim();
                // This maps the buttons back to codes: rb_ip sends "0", and either rb_domain or no
                // selection sends "1".
                String mode = rbGroup.getCheckedRadioButtonId() == R.id.rb_ip ? "0" : "1";

                listener.onModify(ip, port, mode);
                dismiss();
            }
        });
    }

    public void setOnModifyIPListener(OnModifyIPListener listener) {
        this.listener = listener;
    }

    public void syncIp(String ip, String port, String ipMode) {
        this.ip = ip;
        this.port = port;
        this.ipMode = ipMode;

        // Both fields are non-null only while the view is bound; outside that window the values
        // wait in the fields for the next onViewCreated.
        if (etIp != null && etPort != null) {
            etIp.setText(ip);
            etPort.setText(port);

            if (!TextUtils.isEmpty(ipMode)) {
                rbGroup.check(ipMode.equals("0") ? R.id.rb_ip : R.id.rb_domain);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public interface OnModifyIPListener {
        void onModify(String ip, String port, String mode);

        void onRefresh();
    }

}
