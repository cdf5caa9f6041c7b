/*
 * Runs DocumentGenerator on DOCX templates from the test resources and reads the results back,
 * with POI for Word and PDFBox for PDF. The tests cover filling plain fields, argument checks that
 * must fail before anything is written, repeating table rows with document metadata, and replacing
 * template pictures with scaled images. Each test builds its own inputs and outputs inside the
 * temporary directory, so the tests share no state.
 */
package lorlatia.commons.document

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xwpf.usermodel.Document
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import javax.imageio.ImageIO
import java.awt.image.BufferedImage

import static org.junit.jupiter.api.Assertions.*

class DocumentGeneratorTest {

    // The resource is turned into a URI so the template is a real File; if the resource is
    // missing, getResource gives null and the class fails to initialise.
    static final File TEMPLATE = new File(DocumentGeneratorTest.getResource('/template.docx').toURI())
    static final File FIELDS_TEMPLATE = new File(DocumentGeneratorTest.getResource('/fields.docx').toURI())

    // JUnit injects a new empty directory for each test, which is why the refusal test can list it
    // and expect only the file it created itself.
    @TempDir
    File dir

    // Extracts the text of every page and then closes the document; the closure's result is the
    // method's return value.
    private static String pdfText(File pdf) {
        PDDocument.load(pdf).withCloseable { new PDFTextStripper().getText(it) }
    }

    @Test
    void fillsFieldsIntoWordAndPdf() {
        File docx = new File(dir, 'out.docx'), pdf = new File(dir, 'out.pdf')
        // A plain map serves as the data here, while the other tests pass DocumentGeneratorData;
        // the ampersand checks that a character special in XML comes through literally in both
        // outputs.
        DocumentGenerator.generateWordAndPdf(FIELDS_TEMPLATE, [name: 'Ana & Bob'], docx, pdf)

        new XWPFDocument(docx.newInputStream()).withCloseable {
            assertEquals('Dear Ana & Bob,', it.paragraphs[0].text)
        }
        // Only containment is checked, because the stripped PDF text carries line breaks and any
        // other template text.
        assertTrue(pdfText(pdf).contains('Dear Ana & Bob,'))
    }

    @Test
    void refusesBadArgumentsBeforeWritingAnything() {
        File docx = new File(dir, 'out.docx'), pdf = new File(dir, 'out.pdf')
        File notDocx = new File(dir, 'template.txt')
        // The file holds the bytes of the valid template under a .txt name, so the refusal below
        // has to come from the name and not from the content.
        notDocx.bytes = TEMPLATE.bytes
        Map fields = [name: 'x']

        assertThrows(IllegalArgumentException) { DocumentGenerator.generateWordAndPdf(notDocx, fields, docx, pdf) }
        // The Word output here is the template file itself.
        assertThrows(IllegalArgumentException) { DocumentGenerator.generateWordAndPdf(TEMPLATE, fields, TEMPLATE, pdf) }
        assertThrows(IllegalArgumentException) {
            // The Word output and the PDF output are the same file.
            DocumentGenerator.generateWordAndPdf(TEMPLATE, fields, new File(dir, 'same.docx'), new File(dir, 'same.docx'))
        }
        // Only the test's own file remains, so none of the three refused calls created an output
        // before throwing.
        assertEquals(['template.txt'], dir.list() as List)
    }

    @Test
    void repeatsTableRowsAndWritesMetadata() {
        DocumentGeneratorData data = new DocumentGeneratorData()
        data.addField('name', 'Ana')
        data.addTable('items', [[name: 'Pen', qty: '2'], [name: 'Ink', qty: '5']])
        data.title = 'Order'
        data.creator = 'Shop'
        data.category = 'Sales'

        // The pdf flag chooses the format generateDocument writes; the same data object is reused
        // with the flag set to true below.
        data.pdf = false
        File docx = new File(dir, 'order.docx')
        DocumentGenerator.generateDocument(TEMPLATE, data, docx)
        new XWPFDocument(docx.newInputStream()).withCloseable {
            // The first row is the template's header, and each record then adds one row in order,
            // filled from its name and qty values.
            assertEquals([['Name', 'Qty'], ['Pen', '2'], ['Ink', '5']], it.tables[0].rows.collect { it.tableCells*.text })
            assertEquals('Order', it.properties.coreProperties.title)
            assertEquals('Shop', it.properties.coreProperties.creator)
        }

        data.pdf = true
        File pdf = new File(dir, 'order.pdf')
        DocumentGenerator.generateDocument(TEMPLATE, data, pdf)
        PDDocument.load(pdf).withCloseable {
            assertEquals('Order', it.documentInformation.title)
            assertEquals('Shop', it.documentInformation.creator)
            // The category is read from the PDF's custom metadata under the key Category, not from
            // a standard field.
            assertEquals('Sales', it.documentInformation.getCustomMetadataValue('Category'))
            String text = new PDFTextStripper().getText(it)
            // Each repeated row shows up as its cell texts joined by a space; the full text is the
            // failure message.
            assertTrue(text.contains('Pen 2') && text.contains('Ink 5'), text)
        }
    }

    @Test
    void replacesEachTemplatePictureWithItsScaledImage() {
        File png = new File(dir, 'photo.png')
        // The 200x100 source has a 2:1 aspect, so scaling to widths 50 and 30 gives heights 25 and
        // 15.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), 'png', png)
        // A paragraph holding a bookmark and then a second picture after the template's own
        File template = new File(dir, 'pictures.docx')
        new XWPFDocument(TEMPLATE.newInputStream()).withCloseable { doc ->
            XWPFParagraph paragraph = doc.paragraphs.last()
            // The bookmark sits between the template's content and the new run, so the paragraph
            // mixes bookmark elements with picture runs.
            paragraph.CTP.addNewBookmarkStart().name = '_GoBack'
            paragraph.CTP.addNewBookmarkEnd()
            // The extent is in EMU, at 12700 per point, so the picture displays at 20x10 points.
            paragraph.createRun().addPicture(png.newInputStream(), Document.PICTURE_TYPE_PNG, 'b.png', 254000, 127000)
            template.withOutputStream { doc.write(it) }
        }
        DocumentGeneratorData data = new DocumentGeneratorData()
        data.addField('name', 'Ana')
        data.addTable('items', [[name: 'Pen', qty: '2']])
        // The ordered size check below shows image1 fills the template's own picture and image2
        // the added one.
        data.addImageScaleWidth('image1', png.path, 50)
        data.addImageScaleWidth('image2', png.path, 30)

        File docx = new File(dir, 'photo.docx'), pdf = new File(dir, 'photo.pdf')
        DocumentGenerator.generateWordAndPdf(template, data, docx, pdf)

        new XWPFDocument(docx.newInputStream()).withCloseable {
            // Gathers the embedded pictures of every paragraph run in document order; pictures
            // inside tables are not included.
            List pictures = it.paragraphs*.runs.flatten()*.embeddedPictures.flatten()
            // Each picture's stored bytes are decoded, so the sizes are the embedded pixel sizes
            // and not the display extents.
            List sizes = pictures.collect { ImageIO.read(new ByteArrayInputStream(it.pictureData.data)) }.collect { [it.width, it.height] }
            assertEquals([[50, 25], [30, 15]], sizes)
        }
        PDDocument.load(pdf).withCloseable { assertEquals(1, it.numberOfPages) }
    }
}
