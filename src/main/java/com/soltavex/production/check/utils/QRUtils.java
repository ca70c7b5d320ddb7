package com.soltavex.production.check.utils;

import android.text.TextUtils;

/**
 * Takes a device's code out of the text of its QR code, by the chosen customer's QR rule
 * (ProductionSetting's QRCODE_START, QRCODE_END, QRCODE_LENGTH, fetched when the customer is
 * picked). The code starts after the first QRCODE_START and ends before the next QRCODE_END; a
 * QRCODE_LENGTH above zero keeps at most that many characters. Each part of the rule that is
 * empty or not found is skipped, so with no rule the whole text is the code.
 * For example "https://a.b/?n=8612345&t=1" with start "n=", end "&" gives "8612345".
 */
public class QRUtils {

    public static String parseQRContent(String content) {
        if (content == null) {
            return "";
        }
        String code = content.trim();
        String start = ProductionSetting.getQrcodeStart();
        if (!TextUtils.isEmpty(start)) {
            int i = code.indexOf(start);
            if (i >= 0) {
                code = code.substring(i + start.length());
            }
        }
        String end = ProductionSetting.getQrcodeEnd();
        if (!TextUtils.isEmpty(end)) {
            int i = code.indexOf(end);
            if (i >= 0) {
                code = code.substring(0, i);
            }
        }
        int length = 0;
        try {
            length = Integer.parseInt(ProductionSetting.getQrcodeLength().trim());
        } catch (NumberFormatException e) {
            // no length in the rule
        }
        if (length > 0 && code.length() > length) {
            code = code.substring(0, length);
        }
        return code;
    }
}
