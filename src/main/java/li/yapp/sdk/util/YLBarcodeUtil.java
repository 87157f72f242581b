/*
 * Converts a comma-separated list of barcode type names into an integer bit mask, one or more bits
 * per name. Empty or unrecognized input falls back to DEFAULT_CODES.
 */
package li.yapp.sdk.util;

public class YLBarcodeUtil {
    private static final String TAG = YLBarcodeUtil.class.getSimpleName();
    public static final String S_Aztec = "aztec";
    public static final String S_Code128 = "code128";
    public static final String S_Code39 = "code39";
    public static final String S_Code93 = "code93";
    public static final String S_DataMatrix = "datamatrix";
    public static final String S_EAN8 = "ean8";
    public static final String S_EAN13 = "ean13";
    public static final String S_ITF14 = "itf14";
    public static final String S_PDF417 = "pdf417";
    public static final String S_QR = "qr";
    public static final String S_UPCE = "upce";
    public static int DEFAULT_CODES = 0x100;

    // Parses a comma separated list of barcode names into a bit mask of barcode formats
    public static int parseBarcodeType(String codes) {
        int ret = 0;
        if(codes != null && !codes.isEmpty()) {
            for (String code : codes.split(",")) {
                if (code == null || code.isEmpty())
                    continue;
                // Matching ignores case, so "QR" works, and unknown names are skipped. For
                // example, "qr,ean13" gives 0x100 | 0x220 = 0x320. Surrounding spaces are not
                // trimmed, so " qr" is not matched.
                switch (code.toLowerCase()) {
                    case S_Aztec: ret |= 0x1000; break;
                    case S_Code128: ret |= 0x1; break;
                    case S_Code39: ret |= 0x2; break;
                    case S_Code93: ret |= 0x4; break;
                    case S_DataMatrix: ret |= 0x10; break;
                    case S_EAN8: ret |= 0x40; break;
                    case S_EAN13: ret |= 0x220; break;
                    case S_ITF14: ret |= 0x80; break;
                    case S_PDF417: ret |= 0x800; break;
                    case S_QR: ret |= 0x100; break;
                    case S_UPCE: ret |= 0x400; break;
                }
            }
        }

        // DEFAULT_CODES is 0x100, the same bit that "qr" sets.
        return (ret == 0) ? DEFAULT_CODES : ret;
    }
}
