/*
 * Checks that ZXing-generated codes decode back to their input and that an invalid EAN-13 is
 * refused.
 */
package lorlatia.commons.utils

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.jupiter.api.Test

import java.awt.image.BufferedImage

import static org.junit.jupiter.api.Assertions.*

class BarcodeUtilsTest {

    private static String decode(BufferedImage image) {
        // Binarizes the image and lets MultiFormatReader detect the symbology; it throws if no
        // code is found.
        new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).text
    }

    @Test
    void generatedCodesDecodeBackToTheirText() {
        assertEquals('5901234123457', decode(BarcodeUtils.generateEAN13('5901234123457', 300, 100)))
        assertEquals('https://example.org/a?b=1', decode(BarcodeUtils.generateQRCode('https://example.org/a?b=1', 200, 200)))
    }

    @Test
    void invalidEan13IsRefused() {
        // This differs from the valid code only in its final check digit, which no longer matches
        // the first twelve digits.
        assertThrows(IllegalArgumentException) { BarcodeUtils.generateEAN13('5901234123458', 300, 100) }
        // Letters are refused because EAN-13 takes digits only.
        assertThrows(IllegalArgumentException) { BarcodeUtils.generateEAN13('59012341234AB', 300, 100) }
    }
}
