package com.soltavex.production.check.utils;

/**
 * Takes a device's number out of the text of its QR code, by the chosen customer's QR rule
 * (ProductionSetting's QRCODE_START, QRCODE_END, QRCODE_LENGTH, fetched when the customer is
 * picked): the customer's numbers are QRCODE_LENGTH characters long and run from QRCODE_START to
 * QRCODE_END. The number is the first part of the text of that length within the range, else the
 * text's last QRCODE_LENGTH characters. A text no longer than that, or no rule, is the number as
 * it is. For example "https://a.b/q/860000000000005?t=1" with the range 860000000000000 to
 * 860000000000999 (length 15) gives "860000000000005".
 */
public class QRUtils {

    public static String parseQRContent(String content) {
        if (content == null) {
            return "";
        }
        String text = content.trim();
        int length = 0;
        try {
            length = Integer.parseInt(ProductionSetting.getQrcodeLength().trim());
        } catch (NumberFormatException e) {
            // no rule
        }
        if (length <= 0 || text.length() <= length) {
            return text;
        }
        String start = ProductionSetting.getQrcodeStart();
        String end = ProductionSetting.getQrcodeEnd();
        for (int i = 0; i + length <= text.length(); i++) {
            String number = text.substring(i, i + length);
            if (number.compareTo(start) >= 0 && number.compareTo(end) <= 0) {
                return number;
            }
        }
        return text.substring(text.length() - length);
    }
}
