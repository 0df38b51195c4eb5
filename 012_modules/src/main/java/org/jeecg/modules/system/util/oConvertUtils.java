package org.jeecg.modules.system.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The modules' conversion helpers: those of org.jeecg.common.util.oConvertUtils, plus a new id for
 * document numbers, the number of a voucher code and QR code images.
 */
public class oConvertUtils extends org.jeecg.common.util.oConvertUtils {

    /** A new unique id (the same kind as the records' ids). */
    public static String getId() {
        return id();
    }

    /** The number that a voucher code ends with: "0000000123" gives "123". */
    public static String maxNumber(String code) {
        String digits = code.replaceAll("^.*?(\\d+)$", "$1");
        return digits.matches("\\d+") ? new java.math.BigInteger(digits).toString() : "0";
    }

    /** Writes the text as a QR code of width x height pixels into a PNG file at filePath. */
    public static void generateQRCodeImage(String text, int width, int height, String filePath) throws WriterException, IOException {
        Path path = Paths.get(filePath);
        if (path.getParent() != null) {
            path.getParent().toFile().mkdirs();
        }
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height), "PNG", path);
    }
}
