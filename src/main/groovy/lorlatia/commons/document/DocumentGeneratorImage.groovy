/*
 * Holds one image's name, its encoded bytes, and an optional width and height that stay null
 * unless passed in or set through setSize.
 */
package lorlatia.commons.document

class DocumentGeneratorImage {
    String name
    byte[] imageBytes
    Integer width
    Integer height

    DocumentGeneratorImage(String name, byte[] imageBytes, Integer width = null, Integer height = null) {
        this.name = name
        this.imageBytes = imageBytes
        this.width = width
        this.height = height
    }

    void setSize(Integer width, Integer height) {
        this.width = width
        this.height = height
    }
}
