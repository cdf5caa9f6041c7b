/*
 * Exports records to CSV and to XLSX through ExportUtils and reads the files back, checking column
 * selection, the per-row closure, the header labels, quoting, and the clean-up of POI temporary
 * files.
 */
package lorlatia.commons.utils

import org.apache.poi.ss.usermodel.WorkbookFactory
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class ExportUtilsTest {

    static class Address { String city }
    // The nested Address lets a dotted column reach into a property of a property.
    static class Person { Long id; String name; Address address }

    @TempDir
    File dir

    @Test
    void csvWritesObjectsByDottedColumnsThroughTheExporter() {
        File csv = new File(dir, 'people.csv')
        List records = [new Person(id: 1, name: 'Ana', address: new Address(city: 'Lugo')),
                        new Person(id: 2, name: 'Bob; Jr', address: new Address(city: 'Vigo'))]

        // The closure receives each row as a map already filled from the columns, and its changes
        // are what get written.
        ExportUtils.toCsv(csv.path, records, ['id', 'name', 'address.city'], [delimiter: ';']) { Map row ->
            row.name = row.name.toUpperCase()
        }

        // Rows end in CRLF, and only the value containing the delimiter is quoted.
        assertEquals('id;name;address.city\r\n1;ANA;Lugo\r\n2;"BOB; JR";Vigo\r\n', csv.text)
    }

    @Test
    void excelWritesMapsUnderLabelledHeaders() {
        File xlsx = new File(dir, 'people.xlsx')
        File poiTemp = new File(System.getProperty('java.io.tmpdir'), 'poifiles')
        // The names already in POI's temporary folder are recorded so the test can show that the
        // export leaves no new files there.
        Set tempFilesBefore = (poiTemp.list() ?: []) as Set
        List records = [[name: 'Ana', age: 30, active: true], [name: 'Bob', age: -1, active: false]]

        // With an empty column list the columns follow the map's key order, and labels rename only
        // the header of name; the closure adds 1 to each age before writing, so 30 becomes 31 and
        // -1 becomes 0.
        ExportUtils.toExcel(xlsx.path, records, [], [sheetName: 'People', labels: [name: 'Name']]) { Map row -> row.age += 1 }

        WorkbookFactory.create(xlsx).withCloseable { wb ->
            def sheet = wb.getSheet('People')
            List rows = (0..2).collect { i -> sheet.getRow(i).collect { it.toString() } }
            // Numeric cells read back as doubles and boolean cells as TRUE or FALSE.
            assertEquals([['Name', 'age', 'active'], ['Ana', '31.0', 'TRUE'], ['Bob', '0.0', 'FALSE']], rows)
        }
        assertEquals(tempFilesBefore, (poiTemp.list() ?: []) as Set)
    }

    @Test
    void excelWritesAnEmptySheetForNoRecords() {
        File xlsx = new File(dir, 'empty.xlsx')
        ExportUtils.toExcel(xlsx.path, [])

        // With no records the default sheet Export still gets a header row, and that row has no
        // cells.
        WorkbookFactory.create(xlsx).withCloseable { assertEquals(0, it.getSheet('Export').getRow(0).physicalNumberOfCells) }
    }
}
