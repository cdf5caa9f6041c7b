/*
 * Feeds CSV files, CSV streams and XLSX sheets to ImportUtils and collects the row maps it passes
 * to the closure, checking where the columns come from, the line range, the quoting, and the
 * conversion of cell types.
 */
package lorlatia.commons.utils

import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class ImportUtilsTest {

    @TempDir
    File dir

    @Test
    void csvFileTakesColumnsFromHeaderAndGoesOnAfterAFailingRow() {
        File csv = new File(dir, 'items.csv')
        csv.text = 'name,qty\r\nPen,2\r\nBad,x\r\nInk,5\r\n'
        List seen = [], imported = []

        // Each row arrives as a map of strings keyed by the header; the exception thrown for one
        // row is swallowed and the import goes on to the next row.
        ImportUtils.fromCsv(csv.path) { Map row ->
            seen << row.name
            if (row.name == 'Bad') throw new IllegalStateException('bad row')
            imported << row
        }

        assertEquals(['Pen', 'Bad', 'Ink'], seen)
        assertEquals([[name: 'Pen', qty: '2'], [name: 'Ink', qty: '5']], imported)
    }

    @Test
    void csvStreamHonoursColumnsLinesDelimiterAndQuote() {
        String text = "skip;me\n'a;1';x\nb;2\nc;3\n"
        List imported = []

        ImportUtils.fromCsv(new ByteArrayInputStream(text.bytes), ['name', 'code'],
                [startAt: 2, stopAt: 3, delimiter: ';', quote: "'"]) { imported << it }

        assertEquals([[name: 'a;1', code: 'x'], [name: 'b', code: '2']], imported)
    }

    @Test
    void excelReadsNamedSheetWithBooleanAndNumericCells() {
        File xlsx = new File(dir, 'people.xlsx')
        new XSSFWorkbook().withCloseable { wb ->
            wb.createSheet('Other').createRow(0).createCell(0).setCellValue('ignored')
            def sheet = wb.createSheet('People')
            [['name', 'active', 'age'], ['Ana', 'Y', 30], ['Bob', 'N', 41]].eachWithIndex { values, i ->
                def row = sheet.createRow(i)
                values.eachWithIndex { value, j -> row.createCell(j).setCellValue(value) }
            }
            xlsx.withOutputStream { wb.write(it) }
        }
        List imported = []

        ImportUtils.fromExcel(xlsx.path, ['name', 'active', 'age'],
                [sheetName: 'People', booleanColumns: ['active'], trueValues: ['Y'], falseValues: ['N']]) { imported << it }

        // The header row does not appear among the imported rows, Y and N map to booleans through
        // the listed values, and numeric cells arrive as Double.
        assertEquals([[name: 'Ana', active: true, age: 30.0d], [name: 'Bob', active: false, age: 41.0d]], imported)
        assertTrue(imported[0].age instanceof Double)
    }
}
