/*
 * Runs the library as a caller would: fills the test template into a DOCX and a PDF, then exports
 * a few records to CSV and imports them back. Writes into target/example.
 */
package lorlatia.commons

import lorlatia.commons.document.DocumentGenerator
import lorlatia.commons.document.DocumentGeneratorData
import lorlatia.commons.utils.ExportUtils
import lorlatia.commons.utils.ImportUtils

class Example {

    static void main(String[] args) {
        File outDir = new File('target/example')
        outDir.mkdirs()
        List<Map<String, String>> items = [[name: 'Pen', qty: '2'], [name: 'Ink', qty: '5'], [name: 'Paper', qty: '500']]

        DocumentGeneratorData data = new DocumentGeneratorData()
        data.addField('name', 'Ana & Bob')
        data.addTable('items', items)
        data.title = 'Order 42'
        File docx = new File(outDir, 'order.docx'), pdf = new File(outDir, 'order.pdf')
        DocumentGenerator.generateWordAndPdf(new File('src/test/resources/template.docx'), data, docx, pdf)
        println "Wrote ${docx} (${docx.length()} bytes) and ${pdf} (${pdf.length()} bytes)"

        File csv = new File(outDir, 'items.csv')
        ExportUtils.toCsv(csv.path, items, ['name', 'qty'])
        println "Wrote ${csv}:\n${csv.text}"
        ImportUtils.fromCsv(csv.path) { Map row -> println "Read back: ${row}" }
    }
}
