/*
 * Reads rows from a CSV file or an Excel sheet and hands each row to a caller-supplied closure as
 * a map from column name to cell value. The filename overloads open a stream and call the
 * InputStream readers. The short forms add an empty options map. Both readers count lines from
 * one, skip lines before "startAt", and stop once the counter passes a positive "stopAt". An
 * exception thrown by the closure is caught for that row, logged with the row and options, and
 * counted as an error, so the import goes on. The CSV path writes its defaults back into the
 * options map it is given.
 */
package lorlatia.commons.utils

import groovy.util.logging.Slf4j
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord
import org.apache.commons.lang3.time.StopWatch
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory

@Slf4j
class ImportUtils {

    static void fromCsv (String filename, List<String> columns, Map importProperties, Closure importer) {
        log.info "IMPORTING FILE '${filename}'"
        fromCsv(inputStreamFromFilename(filename), columns, importProperties, importer)
    }

    /**
     * Only the first record is parsed, and its fields become the column names in file order.
     * Parsing uses the same delimiter and quote options as the import. An empty file makes next()
     * throw.
     */
    static List<String> columnsFromCsv(String filename, Map importProperties = [:]) {
        initializeCsvImportProperties(importProperties)
        String delimiter = importProperties.get("delimiter") as String
        Character quote = importProperties.get("quote") as Character
        FileInputStream is = inputStreamFromFilename(filename)
        InputStreamReader reader = new InputStreamReader(is)
        CSVFormat csvFormat = CSVFormat.Builder.create().setDelimiter(delimiter).setQuote(quote).setRecordSeparator("\r\n").setIgnoreEmptyLines(true).get()
        ArrayList columns = new ArrayList<>()
        try {
            CSVParser records = csvFormat.parse(reader)
            CSVRecord record = records.iterator().next()
            columns.addAll(record.toList())
        } finally {
            is.close()
        }
        return columns
    }

    static void fromCsv (String filename, Map importProperties, Closure importer) {
        // The header is parsed again by the row loop, but startAt defaults to 2, so that first
        // record is skipped rather than imported.
        List columns = columnsFromCsv(filename, importProperties)
        fromCsv (filename, columns, importProperties, importer)
    }

    static void fromCsv (InputStream is, List<String> columns, Map importProperties, Closure importer) {

        initializeCsvImportProperties(importProperties)
        Integer startAt = importProperties.get("startAt") as Integer
        Integer stopAt = importProperties.get("stopAt") as Integer
        String delimiter = importProperties.get("delimiter")
        Character quote = importProperties.get("quote") as Character

        log.info "Reading CSV with delimiter: '${delimiter}', quote: '${quote}', starting at line: '${startAt}'"

        InputStreamReader reader = new InputStreamReader(is)
        CSVFormat csvFormat = CSVFormat.Builder.create().setDelimiter(delimiter).setQuote(quote).setRecordSeparator("\r\n").setIgnoreEmptyLines(true).get()

        StopWatch sw = new StopWatch()
        sw.start()
        // The line counter covers every record read, skipped ones included, so startAt and stopAt
        // both refer to physical record numbers.
        Integer line = 1
        Integer success = 0
        Integer error = 0
        try {
            CSVParser records = csvFormat.parse(reader)
            for (record in records) {

                if (line < startAt) {
                    line++
                    continue
                }
                LinkedHashMap rowToImport = [:]

                Integer colPosition = 0

                for (column in columns) {

                    // A short record leaves its remaining columns out of the map. colPosition is not
                    // advanced here, so each later column logs this error too. Fields beyond the
                    // column list are ignored.
                    if (colPosition > record.size() - 1) {
                        log.error("Expecting ${columns.size()} columns but row contains ${record.size()} columns")
                        continue
                    }
                    String value = record.get(colPosition)
                    rowToImport[column] = value

                    colPosition++
                }
                log.trace("PROCESSING ROW: $rowToImport")
                try {
                    importer.call(rowToImport)
                    success++
                }
                catch (Exception e) {
                    logError(line, rowToImport, importProperties, e)
                    error++
                }

                line++
                if (stopAt > 0 && line > stopAt)
                    break
            }
        } finally {
            is.close()
        }

        sw.stop()

        // The figure logged is the final line counter, which includes skipped lines and runs one
        // past the last record read.
        log.info "IMPORTED ${line} ROWS IN ${sw.toString()} (SUCCESS: $success, ERROR: $error)"

    }

    // Fills in default values for the CSV import options
    private static void initializeCsvImportProperties(Map importProperties) {

        // Groovy truth turns a missing, null or 0 startAt into 2, so by default the first line is
        // treated as a header. Passing 1 imports from the first record.
        def startAt = importProperties.get("startAt")
        if (!startAt)
            startAt = 2
        importProperties.put("startAt", startAt)
        def stopAt = importProperties.get("stopAt")
        // A stopAt of 0 means no limit, because the loops only stop when stopAt is positive.
        if (!stopAt)
            stopAt = 0
        importProperties.put("stopAt", stopAt)
        importProperties.put("delimiter", (importProperties.get("delimiter") == null) ? CSVFormat.DEFAULT.getDelimiterString() : importProperties.get("delimiter"))

        // If the key is absent, the CSVFormat default double quote is used. If the key is present
        // but null or empty, null is stored, which turns quoting off. Any other value is cast to
        // Character.
        if (!importProperties.containsKey("quote")) {
            importProperties.put("quote", CSVFormat.DEFAULT.getQuoteCharacter())
        }
        else {
            def quote = importProperties.get("quote")

            if (!quote)
                importProperties.put("quote", null)
            else
                importProperties.put("quote", quote as Character)
        }
    }

    static void fromExcel (String filename, List<String> columns, Map importProperties, Closure importer) {
        log.info "IMPORTING FILE '${filename}'"
        fromExcel(inputStreamFromFilename(filename), columns, importProperties, importer)
    }

    static void fromExcel (InputStream is, List<String> columns, Map importProperties, Closure importer) {

        // These options are read directly and the map is not changed. startAt and stopAt use the
        // same defaults as the CSV path.
        String sheetName = importProperties.get("sheetName") ?: ""
        Integer startAt = (importProperties.get("startAt") as Integer) ?: 2
        Integer stopAt = (importProperties.get("stopAt") as Integer) ?: 0
        List booleanColumns = (importProperties.get("booleanColumns") as List) ?: []
        List trueValues = (importProperties.get("trueValues") as List) ?: ['true']
        List falseValues = (importProperties.get("falseValues") as List) ?: ['false']

        StopWatch sw = new StopWatch()
        sw.start()

        try {
            Workbook wb = WorkbookFactory.create(is)

            Sheet sheet
            if (sheetName)
                sheet = wb.getSheet(sheetName)
            else
                sheet = wb.getSheetAt(0)

            Integer line = 1
            Integer success = 0
            Integer error = 0
            for (Row row : sheet ) {

                LinkedHashMap rowToImport = [:]

                // The cell's column index picks the field name from columns by position. An index past
                // the end of the list, or a null or empty name, gives a falsy field, so that cell is
                // dropped.
                for (Cell cell : row ) {

                    if (line >= startAt) {

                        String field = columns[cell.columnIndex]

                        if (field) {
                            def value
                            CellType type = cell.getCellType()

                            switch (type) {

                                // Numeric cells arrive as Double, so a cell showing 5 is passed as
                                // 5.0. Any other cell type, such as a formula or an error cell, falls
                                // to the default branch and yields null.
                                case CellType.BOOLEAN:
                                    value = cell.getBooleanCellValue()
                                    break
                                case CellType.NUMERIC:
                                    value = cell.getNumericCellValue()
                                    break
                                case CellType.STRING:
                                case CellType.BLANK:
                                    value = cell.getStringCellValue()
                                    break
                                default:
                                    log.error "CANNOT DETERMINE VALUE TYPE AT LINE $line FROM FIELD '$field', RETURNING null"
                                    value = null
                                    break
                            }

                            // Matching is by equality against the configured lists. For example, with
                            // booleanColumns ['active'] and trueValues ['Y'], a string cell "Y"
                            // becomes true. A value found in neither list is kept as read.
                            if (field in booleanColumns && value in trueValues) {
                                rowToImport[field] = true
                            }
                            else if (field in booleanColumns && value in falseValues) {
                                rowToImport[field] = false
                            }
                            else {
                                rowToImport[field] = value
                            }
                        }
                    }
                }

                // Rows before startAt are still walked so that the line counter advances, but they are
                // never passed to the importer.
                if (line >= startAt) {
                    log.trace("PROCESSING ROW: $rowToImport")

                    try {
                        importer.call(rowToImport)
                        success++
                    }
                    catch (Exception e) {
                        logError(line, rowToImport, importProperties, e)
                        error++
                    }
                }
                line++

                if (stopAt > 0 && line > stopAt)
                    break
            }
            wb.close()
            sw.stop()
            log.info "IMPORTED ${line} ROWS IN ${sw.toString()} (SUCCESS: $success, ERROR: $error)"
        } finally {
            is.close()
        }

    }

    /**
     * The message holds the line number, the row map and the whole options map. When an exception
     * is given, it also holds the stack trace text from LogUtils.logStackTrace. The method always
     * returns null.
     */
    private static logError(Integer line, Map rowToImport, Map importProperties, Exception e = null) {
        GString errorMsg = "ERROR IMPORTING LINE: $line\n" +
                " - ROW: ${rowToImport}\n" +
                " - Properties: ${importProperties}\n"
        if (e) {
            errorMsg += " - Exception: ${LogUtils.logStackTrace(e)}\n"
        }
        errorMsg += "\n"
        log.error errorMsg
        return null
    }

    /**
     * The stream returned here is closed by the import method when the run ends, also when it
     * fails.
     */
    private static FileInputStream inputStreamFromFilename(String filename) {
        File file = new File(filename)
        return new FileInputStream(file)
    }

    /**
     * The short overloads pass a new empty map each time, so the CSV defaults are filled into a
     * map the caller never sees.
     */
    static void fromCsv (String filename, List<String> columns, Closure importer) {
        fromCsv (filename, columns, [:], importer)
    }

    static void fromCsv (String filename, Closure importer) {
        fromCsv (filename, [:], importer)
    }

    static void fromCsv (InputStream is, List<String> columns, Closure importer) {
        fromCsv (is, columns, [:], importer)
    }

    static void fromExcel (String filename, List<String> columns, Closure importer) {
        fromExcel (filename, columns, [:], importer)
    }

    static void fromExcel (InputStream is, List<String> columns, Closure importer) {
        fromExcel (is, columns, [:], importer)
    }
}
