/*
 * The encodings an image can be written in by ImageUtils.toByteArray; each name is the ImageIO
 * format name.
 */
package lorlatia.commons.utils.image

enum ImageFormat {
    PNG
}
