/*
 * Dialog that reads five whole numbers (red, green, blue, white and mode) and passes them to the
 * listener in that order. The fields are looked up by id in onViewCreated. On confirm, each field
 * is checked and parsed in turn, and the first failure stops everything with a toast. If all five
 * pass, the dialog closes whether or not a listener is set.
 */
package com.soltavex.production.check.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.soltavex.production.check.R;

/**
 * Asks for the colour light's red, green, blue and white levels (0 to 255 each) and its mode, and
 * passes them to the listener.
 */
public class LanternControlDialog extends DialogFragment {

    private OnColorLightControlListener listener;
    EditText etRed;
    EditText etGreen;
    EditText etBlue;
    EditText etWhite;
    EditText etMode;
    Button btnConfirm;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_lantern_control, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etRed = view.findViewById(R.id.et_red);
        etGreen = view.findViewById(R.id.et_green);
        etBlue = view.findViewById(R.id.et_blue);
        etWhite = view.findViewById(R.id.et_white);
        etMode = view.findViewById(R.id.et_mode);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(v -> {
            // The order of this array sets the order of values, which must match the callback's
            // parameters: values[0] is red and values[4] is mode.
            EditText[] fields = {etRed, etGreen, etBlue, etWhite, etMode};
            int[] values = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String text = fields[i].getText().toString().trim();
                // The loop stops at the first empty field. Fields after it are neither read nor
                // parsed.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(getActivity(), getString(R.string.content_not_null), Toast.LENGTH_LONG).show();
                    return;
                }
                // Parsing happens before the range check. A value such as "300" therefore parses,
                // then stops the loop at the check below before the next field is read.
                values[i] = Integer.parseInt(text);
                // Values up to 255 pass, and the same limit applies to mode. With red 300 the
                // toast shows and green is never parsed.
                if (values[i] > 255) {
                    Toast.makeText(getActivity(), getString(R.string.dlg_color_value_range), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (listener != null) {
                listener.onColorLightControl(values[0], values[1], values[2], values[3], values[4]);
            }
            // Runs even when no listener is set, so a valid confirm always closes the dialog.
            dismiss();
        });
    }

    public void setOnColorLightControlListener(OnColorLightControlListener listener) {
        this.listener = listener;
    }

    public interface OnColorLightControlListener {
        void onColorLightControl(int red, int green, int blue, int white, int mode);
    }
}
