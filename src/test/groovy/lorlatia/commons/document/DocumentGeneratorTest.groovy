package lorlatia.commons.document

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import javax.imageio.ImageIO
import java.awt.image.BufferedImage

import static org.junit.jupiter.api.Assertions.*

class DocumentGeneratorTest {

    static final File TEMPLATE = new File(DocumentGeneratorTest.getResource('/template.docx').toURI())
    static final File FIELDS_TEMPLATE = new File(DocumentGeneratorTest.getResource('/fields.docx').toURI())

    @TempDir
    File dir

    private static String pdfText(File pdf) {
        PDDocument.load(pdf).withCloseable { new PDFTextStripper().getText(it) }
    }

    @Test
    void fillsFieldsIntoWordAndPdf() {
        File docx = new File(dir, 'out.docx'), pdf = new File(dir, 'out.pdf')
        DocumentGenerator.generateWordAndPdf(FIELDS_TEMPLATE, [name: 'Ana & Bob'], docx, pdf)

        new XWPFDocument(docx.newInputStream()).withCloseable {
            assertEquals('Dear Ana & Bob,', it.paragraphs[0].text)
        }
        assertTrue(pdfText(pdf).contains('Dear Ana & Bob,'))
    }

    @Test
    void refusesBadArgumentsBeforeWritingAnything() {
        File docx = new File(dir, 'out.docx'), pdf = new File(dir, 'out.pdf')
        File notDocx = new File(dir, 'template.txt')
        notDocx.bytes = TEMPLATE.bytes
        Map fields = [name: 'x']

        assertThrows(IllegalArgumentException) { DocumentGenerator.generateWordAndPdf(notDocx, fields, docx, pdf) }
        assertThrows(IllegalArgumentException) { DocumentGenerator.generateWordAndPdf(TEMPLATE, fields, TEMPLATE, pdf) }
        assertThrows(IllegalArgumentException) {
            DocumentGenerator.generateWordAndPdf(TEMPLATE, fields, new File(dir, 'same.docx'), new File(dir, 'same.docx'))
        }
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

        data.pdf = false
        File docx = new File(dir, 'order.docx')
        DocumentGenerator.generateDocument(TEMPLATE, data, docx)
        new XWPFDocument(docx.newInputStream()).withCloseable {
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
            assertEquals('Sales', it.documentInformation.getCustomMetadataValue('Category'))
            String text = new PDFTextStripper().getText(it)
            assertTrue(text.contains('Pen 2') && text.contains('Ink 5'), text)
        }
    }

    @Test
    void replacesTemplatePictureWithScaledImage() {
        File png = new File(dir, 'photo.png')
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), 'png', png)
        DocumentGeneratorData data = new DocumentGeneratorData()
        data.addField('name', 'Ana')
        data.addTable('items', [[name: 'Pen', qty: '2']])
        data.addImageScaleWidth('image1', png.path, 50)

        File docx = new File(dir, 'photo.docx'), pdf = new File(dir, 'photo.pdf')
        DocumentGenerator.generateWordAndPdf(TEMPLATE, data, docx, pdf)

        new XWPFDocument(docx.newInputStream()).withCloseable {
            List pictures = it.paragraphs*.runs.flatten()*.embeddedPictures.flatten()
            assertEquals(1, pictures.size())
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(pictures[0].pictureData.data))
            assertEquals([50, 25], [image.width, image.height])
        }
        PDDocument.load(pdf).withCloseable { assertEquals(1, it.numberOfPages) }
    }
}
