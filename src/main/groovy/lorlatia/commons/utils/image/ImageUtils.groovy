/*
 * Loads, scales and encodes images with the JDK's ImageIO and Java 2D. Scaling draws the source
 * into a new ARGB image of the target size with bilinear interpolation; the source is left as it
 * was.
 */
package lorlatia.commons.utils.image

import javax.imageio.ImageIO
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

class ImageUtils {

    /**
     * A missing file or one that ImageIO cannot decode raises an exception rather than giving a
     * null image.
     */
    static BufferedImage load(String pathname) {
        BufferedImage image = ImageIO.read(new File(pathname))
        if (image == null) {
            throw new IllegalArgumentException("Cannot read image '${pathname}'")
        }
        return image
    }

    /**
     * The height follows the aspect ratio, rounded: a 200x100 image scaled to width 50 is 50x25.
     */
    static BufferedImage scaleWidth(BufferedImage image, Integer width) {
        return resize(image, width, Math.max(1, Math.round(image.getHeight() * width / image.getWidth()) as Integer))
    }

    static BufferedImage scaleHeight(BufferedImage image, Integer height) {
        return resize(image, Math.max(1, Math.round(image.getWidth() * height / image.getHeight()) as Integer), height)
    }

    static BufferedImage resize(BufferedImage image, Integer width, Integer height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        Graphics2D graphics = resized.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            graphics.drawImage(image, 0, 0, width, height, null)
        } finally {
            graphics.dispose()
        }
        return resized
    }

    static byte[] toByteArray(BufferedImage image, ImageFormat format) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream()
        if (!ImageIO.write(image, format.name(), baos)) {
            throw new IllegalArgumentException("No ImageIO writer for format ${format}")
        }
        return baos.toByteArray()
    }
}
