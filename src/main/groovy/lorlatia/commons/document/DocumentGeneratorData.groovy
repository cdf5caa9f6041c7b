/*
 * Gathers the data a document generator consumes: named text fields, named tables of string
 * records, named images and optional metadata. Fields and table records are checked so that no key
 * or value is null. Every image, whether a generated barcode or a loaded file, is re-encoded to
 * PNG bytes and stored by name, and a later entry with the same name replaces the earlier one.
 * Calling any metadata setter turns on hasMetadata.
 */
package lorlatia.commons.document

import lorlatia.commons.utils.BarcodeUtils
import lorlatia.commons.utils.image.ImageFormat
import lorlatia.commons.utils.image.ImageUtils

import java.awt.image.BufferedImage

class DocumentGeneratorData {
    protected Map<String, String> fields = new LinkedHashMap<>()
    protected Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>()
    protected Map<String, DocumentGeneratorImage> images = new LinkedHashMap<>()

    void setFields(Map<String, String> fields) {
        verifyNoNulls(fields)
        // Keeps the caller's map itself rather than a copy, so later addField calls write into
        // that same map.
        this.fields = fields
    }

    void addField(String name, String value) {
        if (value == null)
            throw new IllegalArgumentException("Field '${name}' must not be null")

        fields[name] = value
    }

    void addTable(String name, List<Map<String, String>> recordset) {
        // Any earlier table with this name is replaced. A null recordset leaves an empty table,
        // and if a record fails the check, the records added before it stay.
        tables[name] = new ArrayList<>()
        if (recordset != null) {
            for (Map record in recordset) {
                verifyNoNulls(record)
                tables[name].add(record)
            }
        }
    }

    /**
     * Checks only for nulls, not value types, so Groovy callers can still pass non-String values
     * through the untyped map.
     */
    private static void verifyNoNulls(Map<String,String> values) {
        if (values == null)
            throw new IllegalArgumentException("Document values must not be null")
        for (Map.Entry item in values.entrySet()) {
           if (item.key == null || item.value == null)
               throw new IllegalArgumentException("Document field names and values must not be null")
        }
    }

    /**
     * Barcode images are stored without originalSize, so their width and height stay null.
     */
    void addImageEAN13(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateEAN13(code, width, height))
    }

    void addImageUPCA(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateUPCA(code, width, height))
    }

    void addImageCode128(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateCode128(code, width, height))
    }

    void addImageITF(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateITF(code, width, height))
    }

    void addImageDataMatrix(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateDataMatrix(code, width, height))
    }

    void addImageQRCode(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateQRCode(code, width, height))
    }

    void addImageScaleWidth(String name, String imagePathname, Integer width) {
        // Passes originalSize true, so the scaled pixel dimensions become the stored size.
        addImage(name, ImageUtils.scaleWidth(ImageUtils.load(imagePathname), width), true)
    }

    void addImageScaleHeight(String name, String imagePathname, Integer height) {
        addImage(name, ImageUtils.scaleHeight(ImageUtils.load(imagePathname), height), true)
    }

    void addImage(String name, String imagePathname, Integer width, Integer height) {
        addImage(name, ImageUtils.resize(ImageUtils.load(imagePathname), width, height), true)
    }

    void addImage(String name, String imagePathname, Boolean originalSize = false) {
        addImage(name, ImageUtils.load(imagePathname), originalSize)
    }

    void addImage(String name, BufferedImage image, Boolean originalSize = false) {
        DocumentGeneratorImage documentImage =
                new DocumentGeneratorImage(name, ImageUtils.toByteArray(image, ImageFormat.PNG))
        // When originalSize is true, width and height come from the BufferedImage's pixel size.
        // Otherwise they stay null.
        if (originalSize)
            documentImage.setSize(image.getWidth(), image.getHeight())
        images[name] = documentImage
    }

    // Set by the metadata setters below, read-only from outside
    private Boolean hasMetadata = false

    /**
     * Becomes true once any metadata setter runs, even when the value is null, and never goes back
     * to false.
     */
    Boolean getHasMetadata() {
        return hasMetadata
    }

    /**
     * The explicit setters below replace Groovy's generated ones, so property assignment also sets
     * hasMetadata.
     */
    String title
    String creator
    String description
    String subject
    String keywords
    String category
    String contentStatus
    String revision

    /**
     * Defaults to true and does not count as metadata.
     */
    Boolean pdf = true

    void setTitle(String title) {
        this.title = title
        hasMetadata = true
    }
    void setCreator(String creator) {
        this.creator = creator
        hasMetadata = true
    }
    void setDescription(String description) {
        this.description = description
        hasMetadata = true
    }
    void setSubject(String subject) {
        this.subject = subject
        hasMetadata = true
    }
    void setKeywords(String keywords) {
        this.keywords = keywords
        hasMetadata = true
    }
    void setCategory(String category) {
        this.category = category
        hasMetadata = true
    }
    void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus
        hasMetadata = true
    }
    void setRevision(String revision) {
        this.revision = revision
        hasMetadata = true
    }
}
