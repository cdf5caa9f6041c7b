/*
 * Draws barcodes and 2D codes as images through ZXing. Each generator encodes the code in its
 * symbology at about the requested size in pixels; a code the symbology refuses raises ZXing's
 * exception to the caller.
 */
package lorlatia.commons.utils

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.client.j2se.MatrixToImageWriter

import java.awt.image.BufferedImage

class BarcodeUtils {

    static BufferedImage generateEAN13(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.EAN_13, width, height)
    }

    static BufferedImage generateUPCA(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.UPC_A, width, height)
    }

    static BufferedImage generateCode128(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.CODE_128, width, height)
    }

    static BufferedImage generateITF(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.ITF, width, height)
    }

    static BufferedImage generateDataMatrix(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.DATA_MATRIX, width, height)
    }

    static BufferedImage generateQRCode(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.QR_CODE, width, height)
    }

    private static BufferedImage generate(String code, BarcodeFormat format, Integer width, Integer height) {
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(code, format, width, height))
    }
}
