/*
 * Fills a DOCX template with values through XDocReport's Freemarker engine and writes the result
 * as a DOCX file, a PDF file, or both. Each public entry validates its inputs first and then calls
 * renderDocx. renderDocx rewrites the template with POI: it joins tokens that are split across
 * runs and bookmarks each image. It then loads the result into XDocReport and merges a context
 * built from fields, tables and images. The rendered DOCX stays in a byte buffer. It can get core
 * properties from setDocxMetadata, or it can be turned into a PDF by renderPdf, which can stamp
 * PDF metadata through PDFBox. Files are written only at the end of this chain.
 */
package lorlatia.commons.document

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions
import fr.opensagres.xdocreport.document.IXDocReport
import fr.opensagres.xdocreport.document.images.ByteArrayImageProvider
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry
import fr.opensagres.xdocreport.template.IContext
import fr.opensagres.xdocreport.template.TemplateEngineKind
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata
import fr.opensagres.xdocreport.template.freemarker.FreemarkerTemplateEngine

import java.nio.file.Files
import java.nio.file.Path

import org.apache.commons.text.StringEscapeUtils
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentInformation
import org.apache.poi.openxml4j.opc.PackageProperties
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFPicture
import org.apache.poi.xwpf.usermodel.XWPFRun
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.apache.poi.xwpf.usermodel.XWPFTableRow
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType

class DocumentGenerator {

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private DocumentGenerator() {}

    // Specific methods for documents

    static void generateWordAndPdf(File template, Map<String, ?> fields, File wordOutputFile, File pdfOutputFile) {
        // Only fields are set on this fresh DocumentGeneratorData; tables, images, metadata and
        // the pdf flag keep whatever that class starts with.
        DocumentGeneratorData processingData = new DocumentGeneratorData()
        // Rejects a null map, a null key or a null value, and turns each value into its toString
        // form, so 42 becomes "42".
        processingData.fields = toStringFields(fields)
        generateWordAndPdf(template, processingData, wordOutputFile, pdfOutputFile)
    }

    /**
     * All validation runs before any rendering, so bad arguments leave both outputs untouched. The
     * DOCX is written before the PDF conversion starts, so a failing conversion still leaves the
     * DOCX on disk.
     */
    static void generateWordAndPdf(File template, DocumentGeneratorData processingData, File wordOutputFile, File pdfOutputFile) {
        validateTemplate(template)
        validateData(processingData)
        validateOutput(wordOutputFile, ".docx", template)
        validateOutput(pdfOutputFile, ".pdf", template)
        if (wordOutputFile.toPath().toAbsolutePath().normalize() == pdfOutputFile.toPath().toAbsolutePath().normalize()) {
            throw new IllegalArgumentException("Word and PDF output files must be different")
        }

        // Generate DOCX in memory
        ByteArrayOutputStream docxBuffer = renderDocx(template, processingData)

        // Set docx metadata
        ByteArrayOutputStream outputDocx = processingData.hasMetadata ? setDocxMetadata(docxBuffer, processingData) : docxBuffer

        // Save DOCX file
        Files.write(wordOutputFile.toPath(), outputDocx.toByteArray())

        // Save PDF file
        renderPdf(outputDocx, processingData, pdfOutputFile)
    }

    /**
     * Writes a single file whose format is chosen by processingData.pdf; the required output
     * extension follows the same flag.
     */
    static void generateDocument(File template, DocumentGeneratorData processingData, File outputFile) {
        validateTemplate(template)
        validateData(processingData)
        validateOutput(outputFile, processingData.pdf ? ".pdf" : ".docx", template)

        // Generate DOCX in memory
        ByteArrayOutputStream docxBuffer = renderDocx(template, processingData)

        // The PDF branch converts the DOCX without DOCX core properties; any metadata is instead
        // applied to the PDF inside renderPdf.
        if (processingData.pdf) {
            // Save PDF file
            renderPdf(docxBuffer, processingData, outputFile)
        } else {
            // Set DOCX metadata
            ByteArrayOutputStream outputDocx = processingData.hasMetadata ? setDocxMetadata(docxBuffer, processingData) : docxBuffer

            // Save DOCX file
            Files.write(outputFile.toPath(), outputDocx.toByteArray())
        }
    }

    // Generic methods for Office conversions

    private static ByteArrayOutputStream renderDocx(File template, DocumentGeneratorData processingData) {
        // First we process the file in order to join freemarker tokens splitted in multiple runs, and also
        // to add bookmarks for images
        ByteArrayOutputStream preprocessedOutputStream = processTemplateFile(template)

        // Then we generate the DOCX replacing tokens using XDocReport
        // We need to use an InputStream because the registry cannot run a loadReport method using
        // directly an OutputStream.
        ByteArrayInputStream bais = new ByteArrayInputStream(preprocessedOutputStream.toByteArray())
        // The stream is closed in the finally whether or not loadReport succeeds; a failure
        // propagates, so xdocreport is never used while null.
        IXDocReport xdocreport = null
        try {
            xdocreport = XDocReportRegistry.getRegistry().loadReport(bais, TemplateEngineKind.Freemarker)
        } finally {
            bais.close()
        }

        // Create fields metadata
        FieldsMetadata metadata = xdocreport.createFieldsMetadata()

        // Create context and map fields
        IContext context = xdocreport.createContext()
        // Each value is passed through escapeXml10, so "A & B" reaches the context as "A &amp; B",
        // and characters not allowed in XML 1.0 are dropped.
        processingData.fields.each { key, value ->
            context.put(key, StringEscapeUtils.escapeXml10(value))
        }
        // Groovy truth skips null and empty record lists, so such tables get no context entry at
        // all.
        processingData.tables.each { key, value ->
            if (value) {
                List<Map<String, String>> mappedRecords = []
                value.each { record ->
                    Map<String, String> mappedRecord = [:]
                    record.each { recordKey, recordValue ->
                        mappedRecord.put(recordKey, StringEscapeUtils.escapeXml10(recordValue))
                        // Registers "table.column" as a list field, for example key "items" and
                        // column "name" give "items.name". XDocReport then repeats the row holding
                        // that field once per record; the same name is registered again for every
                        // record.
                        metadata.addFieldAsList(key + "." + recordKey)
                    }
                    mappedRecords.add(mappedRecord)
                }
                context.put(key, mappedRecords)
            }
        }

        // Map images
        processingData.images.each { key, image ->
            metadata.addFieldAsImage(key)
            // The picture is supplied as bytes. addBookmarkToImages names the template's pictures
            // image1, image2 and so on, and an XDocReport image field replaces the picture inside
            // the bookmark of the same name.
            context.put(key, getImageProvider(image))
        }

        // Generate DOCX in memory
        xdocreport.setTemplateEngine(new FreemarkerTemplateEngine())
        // Set after the loops above, so it carries every list and image field registered for this
        // document.
        xdocreport.setFieldsMetadata(metadata)
        ByteArrayOutputStream docxBuffer = new ByteArrayOutputStream()
        // Merges the context into the template and writes the finished DOCX into docxBuffer, which
        // the caller then saves, annotates or converts.
        xdocreport.process(context, docxBuffer)
        return docxBuffer
    }

    /**
     * Only body paragraphs and the cells of top-level tables are visited. Body paragraphs come
     * first, then table cells. The image counter is threaded through both passes, so bookmark
     * numbers never repeat within one document.
     */
    private static ByteArrayOutputStream processTemplateFile(File templateFile) {
        FileInputStream fis = new FileInputStream(templateFile)
        XWPFDocument docx = null
        try {
            docx = new XWPFDocument(fis)
            // Merges freemarker tokens spread across consecutive runs into a single run (inside table cells,
            // into a merge field element) and adds a unique bookmark to each image.
            Integer lastImageBookmarkNumber = 0
            // The counter starts at 0, so the first picture found becomes image1.
            for (XWPFParagraph p : docx.getParagraphs()) {
                mergeFreemarkerRuns(p, false)
                lastImageBookmarkNumber = addBookmarkToImages(p, lastImageBookmarkNumber)
            }
            for (XWPFTable t : docx.getTables()) {
                for (XWPFTableRow r : t.getRows()) {
                    for (XWPFTableCell c : r.getTableCells()) {
                        for (XWPFParagraph p : c.getParagraphs()) {
                            // Passing true makes tokens inside cells become MERGEFIELD fields
                            // instead of plain merged text.
                            mergeFreemarkerRuns(p, true)
                            lastImageBookmarkNumber = addBookmarkToImages(p, lastImageBookmarkNumber)
                        }
                    }
                }
            }
            // The modified POI model is serialized back into bytes because XDocReport loads from a
            // stream, not from an XWPFDocument.
            ByteArrayOutputStream baos = new ByteArrayOutputStream()
            docx.write(baos)
            return baos
        } finally {
            // The document is closed before the stream it was read from.
            docx?.close()
            fis.close()
        }
    }

    /**
     * Reparses the rendered bytes and writes a new buffer with the core properties set; the input
     * buffer is left as it was.
     */
    private static ByteArrayOutputStream setDocxMetadata(ByteArrayOutputStream docx, DocumentGeneratorData processingData) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream()
        ByteArrayInputStream sourceStream = new ByteArrayInputStream(docx.toByteArray())
        XWPFDocument wordDoc = new XWPFDocument(sourceStream)
        try {
            PackageProperties props = wordDoc.package.packageProperties
            // Groovy truth skips null and empty strings, so those properties keep whatever value
            // the template already had.
            if (processingData.title) props.setTitleProperty(processingData.title)
            if (processingData.creator) props.setCreatorProperty(processingData.creator)
            if (processingData.description) props.setDescriptionProperty(processingData.description)
            if (processingData.subject) props.setSubjectProperty(processingData.subject)
            if (processingData.keywords) props.setKeywordsProperty(processingData.keywords)
            if (processingData.category) props.setCategoryProperty(processingData.category)
            if (processingData.contentStatus) props.setContentStatusProperty(processingData.contentStatus)
            if (processingData.revision) props.setRevisionProperty(processingData.revision)
            wordDoc.write(baos)
            return baos
        } finally {
            wordDoc.close()
            sourceStream.close()
        }
    }

    /**
     * The DOCX bytes are parsed afresh and converted with default PdfOptions into memory.
     */
    private static void renderPdf(ByteArrayOutputStream docx, DocumentGeneratorData processingData, File outputFile) {
        // Create a new DOCX in memory from the original one and convert it to PDF
        ByteArrayInputStream bais = new ByteArrayInputStream(docx.toByteArray())
        XWPFDocument document = new XWPFDocument(bais)
        ByteArrayOutputStream pdfBuffer = new ByteArrayOutputStream()
        try {
            PdfConverter.getInstance().convert(document, pdfBuffer, PdfOptions.create())
        } finally {
            document.close()
            bais.close()
        }

        // The output file is opened only after the conversion has succeeded, so a failed
        // conversion neither creates nor truncates the PDF; opening it here truncates any existing
        // file.
        FileOutputStream fos = new FileOutputStream(outputFile)
        try {
            // With no metadata, the converter's bytes are copied unchanged; otherwise PDFBox
            // reloads and resaves them.
            if (processingData.hasMetadata) {
                // Set PDF metadata
                setPdfMetadata(pdfBuffer, processingData, fos)
            } else {
                pdfBuffer.writeTo(fos)
            }
        } finally {
            fos.close()
        }
    }

    /**
     * pdfBuffer holds the PDF bytes from renderPdf. Title, creator, subject and
     * keywords go into the standard Info entries. Description, category, content status and
     * revision are written as custom Info keys with those names.
     */
    private static void setPdfMetadata(ByteArrayOutputStream pdfBuffer, DocumentGeneratorData processingData, OutputStream output) {
        PDDocument pdf = PDDocument.load(pdfBuffer.toByteArray())
        try {
            PDDocumentInformation info = pdf.getDocumentInformation()
            if (processingData.title) info.setTitle(processingData.title)
            if (processingData.creator) info.setCreator(processingData.creator)
            if (processingData.description) info.setCustomMetadataValue("Description", processingData.description)
            if (processingData.subject) info.setSubject(processingData.subject)
            if (processingData.keywords) info.setKeywords(processingData.keywords)
            if (processingData.category) info.setCustomMetadataValue("Category", processingData.category)
            if (processingData.contentStatus) info.setCustomMetadataValue("ContentStatus", processingData.contentStatus)
            if (processingData.revision) info.setCustomMetadataValue("Revision", processingData.revision)
            pdf.save(output)
        } finally {
            pdf.close()
        }
    }

    /**
     * Fails on the first null key or value it meets. Non-string values are stringified, so 3.5
     * becomes "3.5".
     */
    private static Map<String, String> toStringFields(Map<String, ?> fields) {
        if (fields == null) {
            throw new IllegalArgumentException("Document fields must not be null")
        }
        Map<String, String> stringFields = [:]
        fields.each { key, value ->
            if (key == null || value == null) {
                throw new IllegalArgumentException("Document field names and values must not be null")
            }
            stringFields.put(key, value.toString())
        }
        return stringFields
    }

    /**
     * A size is set only when both width and height are truthy; a null or zero in either leaves
     * the provider without an explicit size.
     */
    private static ByteArrayImageProvider getImageProvider(DocumentGeneratorImage image) {
        ByteArrayImageProvider provider = new ByteArrayImageProvider(image.imageBytes)
        if (image.width && image.height) {
            provider.setSize(image.width, image.height)
        }
        return provider
    }

    /**
     * Scans the runs in order. A run containing "${" or "[#" starts collecting, and every
     * following run is appended until one contains "}" or "/#". All collected runs are then
     * emptied, and the trimmed concatenation is put into the first one. For example, runs "${cus",
     * "tomer.na" and "me}" become "${customer.name}", "" and "". Surrounding text in those runs is
     * merged too, so a run "Dear ${name}," keeps its text.
     */
    private static void mergeFreemarkerRuns(XWPFParagraph paragraph, Boolean inTableCell) {
        List<XWPFRun> runs = paragraph.getRuns()
        StringBuilder builder = new StringBuilder()
        int firstFreemarkerRun = -1
        for (int i = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i)
            String text = run.text()
            if (text != null) {
                if (text.contains("\${") || text.contains("[#") || (firstFreemarkerRun >= 0)) {
                    // Only the text of the runs holding the token is collected
                    builder.append(text)
                    if (firstFreemarkerRun == -1) {
                        firstFreemarkerRun = i
                    }
                    // A token opened and closed in the same run is also rewritten, which only
                    // trims it.
                    if (text.contains("}") || text.contains("/#")) {
                        String fixedText = builder.toString().trim()
                        XWPFRun firstRun = runs.get(firstFreemarkerRun)
                        for (int j = firstFreemarkerRun; j <= i; j++) {
                            runs.get(j).setText("", 0)
                        }

                        // In cells the method returns after the first merge field, because the
                        // five inserted runs shift run positions; later tokens in that paragraph
                        // are left unmerged.
                        if (inTableCell) {
                            // If we are dealing with table cells we replace the token with a merge field
                            insertMergeField(paragraph, firstFreemarkerRun, fixedText, firstRun)
                            return
                        } else {
                            // Set the merged text to the first run that contained the Freemarker token
                            runs.get(firstFreemarkerRun).setText(fixedText, 0)
                        }

                        // Resetting allows another token in the same paragraph to be merged
                        // independently.
                        firstFreemarkerRun = -1
                        builder.setLength(0)
                    }
                }
            }
        }
    }

    /**
     * Builds a complex field: begin marker, instruction " MERGEFIELD name ", separator, visible
     * result text, end marker. Insertion starts at firstRun, so the field sits just before the
     * emptied original runs. fieldName is the whole token, for example "${items.name}". Every new
     * run copies the formatting of the original first run.
     */
    private static void insertMergeField(XWPFParagraph paragraph, int firstRun, String fieldName, XWPFRun formattedRun) {
        int runIndex = firstRun

        XWPFRun r1 = paragraph.insertNewRun(runIndex++)
        copyStyle(formattedRun, r1)
        CTR ctr = r1.getCTR()
        ctr.addNewFldChar().setFldCharType(STFldCharType.BEGIN)

        XWPFRun r2 = paragraph.insertNewRun(runIndex++)
        copyStyle(formattedRun, r2)
        ctr = r2.getCTR()
        ctr.addNewInstrText().setStringValue(" MERGEFIELD " + fieldName + " ")
        // Preserve keeps the padding spaces around the instruction when the XML is written.
        ctr.getInstrTextArray(0).setSpace(SpaceAttribute.Space.PRESERVE)

        XWPFRun r3 = paragraph.insertNewRun(runIndex++)
        copyStyle(formattedRun, r3)
        ctr = r3.getCTR()
        ctr.addNewFldChar().setFldCharType(STFldCharType.SEPARATE)

        XWPFRun r4 = paragraph.insertNewRun(runIndex++)
        copyStyle(formattedRun, r4)
        r4.setText(fieldName)

        // The last insertion needs no increment, since no further run follows.
        XWPFRun r5 = paragraph.insertNewRun(runIndex)
        copyStyle(formattedRun, r5)
        ctr = r5.getCTR()
        ctr.addNewFldChar().setFldCharType(STFldCharType.END)
    }

    /**
     * Copies only the listed character properties. The font size is truncated to whole points, so
     * 10.5 becomes 10, and it is copied only when set and non-zero.
     */
    private static void copyStyle(XWPFRun sourceRun, XWPFRun targetRun) {
        targetRun.setBold(sourceRun.isBold())
        targetRun.setItalic(sourceRun.isItalic())
        targetRun.setStrikeThrough(sourceRun.isStrikeThrough())
        targetRun.setUnderline(sourceRun.getUnderline())

        // Set color, font family, size, etc. as needed
        targetRun.setColor(sourceRun.getColor())
        targetRun.setFontFamily(sourceRun.getFontFamily())
        Double fontSize = sourceRun.getFontSizeAsDouble()
        if (fontSize) {
            targetRun.setFontSize(fontSize.intValue())
        }
        if (sourceRun.getTextPosition() != -1)
            targetRun.setTextPosition(sourceRun.getTextPosition())
    }

    /**
     * For each run holding pictures, the counter is bumped and a bookmark start and end with that
     * id and the name "imageN" are appended at the paragraph's end. Only the run's first drawing is
     * moved into a new run appended between them. The updated counter is returned, so
     * two body images and one cell image become image1, image2 and image3.
     */
    private static Integer addBookmarkToImages(XWPFParagraph paragraph, Integer lastImageBookmarkNumber) {
        List<XWPFRun> runs = paragraph.getRuns()
        for (int i = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i)
            List<XWPFPicture> pics = run.getEmbeddedPictures()
            if (!pics.isEmpty()) {
                // Existe imagen en este run
                lastImageBookmarkNumber++
                CTP ctp = paragraph.getCTP()
                CTBookmark bookmarkStart = ctp.addNewBookmarkStart()
                bookmarkStart.setId(lastImageBookmarkNumber.toBigInteger())
                bookmarkStart.setName("image" + lastImageBookmarkNumber)
                XWPFRun runTo = paragraph.createRun()
                CTR ctrFrom = run.getCTR()
                CTR ctrTo = runTo.getCTR()
                CTDrawing drawing = ctrFrom.getDrawingArray(0).copy()
                ctrFrom.removeDrawing(0)
                ctrTo.addNewDrawing().set(drawing)
                CTMarkupRange bookmarkEnd = ctp.addNewBookmarkEnd()
                bookmarkEnd.setId(lastImageBookmarkNumber.toBigInteger())
            }
        }
        return lastImageBookmarkNumber
    }

    /**
     * The template must be an existing regular file whose name ends in ".docx", ignoring case, so
     * "Report.DOCX" passes.
     */
    private static void validateTemplate(File template) {
        if (template == null || !template.isFile()) {
            throw new IllegalArgumentException("The DOCX template file must exist")
        }
        if (!template.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
            throw new IllegalArgumentException("The template file must have a .docx extension")
        }
    }

    private static void validateData(DocumentGeneratorData processingData) {
        if (processingData == null) {
            throw new IllegalArgumentException("Document data must not be null")
        }
    }

    /**
     * The extension check ignores case. Paths are compared after making them absolute and
     * normalized, so "./a/../t.docx" still matches "t.docx" as the template. The parent directory
     * must already exist; it is never created here, and a bare name resolves against the working
     * directory.
     */
    private static void validateOutput(File outputFile, String extension, File template) {
        if (outputFile == null || !outputFile.getName().toLowerCase(Locale.ROOT).endsWith(extension)) {
            throw new IllegalArgumentException("The output file must have a ${extension} extension")
        }
        if (outputFile.toPath().toAbsolutePath().normalize() == template.toPath().toAbsolutePath().normalize()) {
            throw new IllegalArgumentException("Output file must be different from the template file")
        }
        Path outputParent = outputFile.toPath().toAbsolutePath().normalize().getParent()
        if (outputParent == null || !Files.isDirectory(outputParent)) {
            throw new IllegalArgumentException("The output directory must exist")
        }
    }

}
