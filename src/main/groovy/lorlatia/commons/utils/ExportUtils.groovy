/*
 * Writes a list of records either as CSV or as a streamed Excel workbook, and each format has a
 * filename overload that opens a file stream and hands it to the stream version. Both stream
 * versions follow the same path for each record: when the exporter closure is truthy, a Map record
 * is used as is, and any other record is copied into a LinkedHashMap holding 'id' plus each
 * column. The closure receives that map, and its values are then written in column order. The
 * exportProperties map sets delimiter and quote for CSV, and sheet name, header labels and date
 * formats for Excel. Both versions close the given stream when they finish.
 */
package lorlatia.commons.utils

import groovy.util.logging.Slf4j
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.CreationHelper
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.streaming.SXSSFCell
import org.apache.poi.xssf.streaming.SXSSFRow
import org.apache.poi.xssf.streaming.SXSSFSheet
import org.apache.poi.xssf.streaming.SXSSFWorkbook

import java.time.LocalDate
import java.time.LocalDateTime

@Slf4j
class ExportUtils {

    /**
     * Logs the target name and then delegates, so the file is created or truncated before any
     * record is read.
     */
    static void toCsv(String filename, List recordset, List<String> columns = [], Map exportProperties = [:], Closure exporter = {}) {
        log.info("EXPORTING FILE '${filename}'")
        toCsv(outputStreamFromFilename(filename), recordset, columns, exportProperties, exporter)
    }

    /**
     * A null delimiter falls back to the CSVFormat default. The quote is handled in three cases: a
     * missing 'quote' key keeps the default quote character, a key whose value is Groovy-falsy
     * (such as null) turns quoting off, and any other value is cast to a Character.
     */
    static void toCsv(OutputStream os, List recordset, List<String> columns = [], Map exportProperties = [:], Closure exporter = {}) {
        // Parameters
        String delimiter = (exportProperties.get("delimiter") == null)?CSVFormat.DEFAULT.getDelimiterString():(exportProperties.get("delimiter") as String)
        Character quote = null
        if (!exportProperties.containsKey('quote'))
            quote = CSVFormat.DEFAULT.getQuoteCharacter()
        else {
            def quoteValue = exportProperties.get('quote')
            if (!quoteValue)
                quote = null
            else
                quote = quoteValue as Character
        }
        log.info("Writing CSV with delimiter: '${delimiter}', quote: '${quote}'")

        // Document preparation
        CSVFormat csvFormat = CSVFormat.Builder.create()
                .setDelimiter(delimiter)
                .setQuote(quote)
                .setRecordSeparator("\r\n")
                .setIgnoreEmptyLines(true)
                .get()
        // The printer writes through this PrintWriter, so closing the writer at the end also
        // closes the caller's stream.
        PrintWriter writer = new PrintWriter(os)
        CSVPrinter printer = new CSVPrinter(writer, csvFormat)
        try {
            // Header
            printer.printRecord(columns)

            // Data
            if (recordset != null) {
                // The default exporter {} is a non-null closure and is therefore truthy, so
                // normalization runs unless null is passed explicitly.
                for (def record : recordset) {
                    if (exporter) {
                        // Normalize row
                        Map normalizedRow = null
                        if (record in Map) normalizedRow = record as Map
                        else {
                            normalizedRow = new LinkedHashMap()
                            normalizedRow.put('id', ObjectUtils.getValue(record, 'id'))
                            if (columns != null)
                                for (String column : columns) {
                                    Object value = ObjectUtils.getValue(record, column)
                                    normalizedRow[column] = value
                                }
                        }
                        // Exec custom exporter
                        exporter.call(normalizedRow)
                        // Reassigning the record makes the printing loop below read the normalized
                        // map, including any values the closure added or changed.
                        record = normalizedRow
                    }
                    if (columns != null)
                        for (String column : columns) {
                            // Subscript access reads a key from maps and a property from other
                            // objects, so records that skipped normalization still print.
                            Object value = record[column]
                            printer.print(value)
                        }
                    // Ends the record with the "\r\n" separator set on the format.
                    printer.println()
                }
            }
            writer.flush()
        } finally {
            writer.close()
        }
    }

    static void toExcel(String filename, List recordset, List<String> columns = [], Map exportProperties = [:], Closure exporter = {}) {
        log.info("EXPORTING FILE '${filename}'")
        toExcel(outputStreamFromFilename(filename), recordset, columns, exportProperties, exporter)
    }

    /**
     * Builds the sheet in this order: styles, header row with frozen pane and autofilter, then one
     * row per record starting at row 1. Column cells are always created, even when they are left
     * without a value.
     */
    static void toExcel(OutputStream os, List recordset, List<String> columns = [], Map exportProperties = [:], Closure exporter = {}) {

        String sheetName = (exportProperties.get('sheetName')) ?: 'Export'
        Map labels = exportProperties.get('labels') as Map
        if (!labels)
            labels = [:]

        // document prepare
        SXSSFWorkbook workbook = new SXSSFWorkbook()
        SXSSFSheet sheet = workbook.createSheet(sheetName)
        CreationHelper creationHelper = workbook.getCreationHelper()

        // Both format strings are registered as Excel data formats, so a value such as
        // 'dd/MM/yyyy' must follow Excel format syntax.
        String dateTimeFormat = exportProperties.get('dateTimeFormat') ?: 'yyyy-MM-dd H:mm:ss'
        CellStyle dateTimeCell = workbook.createCellStyle()
        short dateTimeStyle = creationHelper.createDataFormat().getFormat(dateTimeFormat)
        dateTimeCell.alignment = HorizontalAlignment.CENTER
        dateTimeCell.setDataFormat(dateTimeStyle)

        String dateFormat = exportProperties.get('dateFormat') ?: 'yyyy-MM-dd'
        CellStyle dateCell = workbook.createCellStyle()
        short dateStyle = creationHelper.createDataFormat().getFormat(dateFormat)
        dateCell.alignment = HorizontalAlignment.CENTER
        dateCell.setDataFormat(dateStyle)

        CellStyle numberCell = workbook.createCellStyle()
        numberCell.alignment = HorizontalAlignment.CENTER

        CellStyle booleanCell = workbook.createCellStyle()
        booleanCell.alignment = HorizontalAlignment.CENTER

        // When no columns are given, they are taken from the keys of the first record, which must
        // then be a Map; for example [[a:1, b:2]] yields ['a', 'b'].
        if (recordset && !columns)
            columns = recordset[0].collect({ it.key })
        // Freezes the header row so it stays visible while the data scrolls.
        sheet.createFreezePane(0, 1)

        // Set filter, only when there are columns to filter
        if (columns) {
            int lastCol = columns.size() - 1
            // The filter covers only the header row, from column 0 to the last column; for example,
            // three columns give the range A1:C1.
            CellRangeAddress filterRange = new CellRangeAddress(0, 0, 0, lastCol)
            sheet.setAutoFilter(filterRange)
        }

        CellStyle headerStyle = workbook.createCellStyle()
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index)
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND)
        headerStyle.alignment = HorizontalAlignment.CENTER
        // Font style
        Font font = workbook.createFont()
        font.bold = true
        headerStyle.setFont(font)

        SXSSFRow headerRow = sheet.createRow(0)
        Integer col = 0
        if (columns != null)
            for (String column : columns) {
                // A label is used only when it is non-null; otherwise the raw column name becomes
                // the header text.
                String label = labels[column] != null ? labels[column] : column
                SXSSFCell c = headerRow.createCell(col)
                c.setCellValue(label)
                c.setCellStyle(headerStyle)
                col++
            }

        Integer row = 1
        if (recordset !=null)
            for (def record : recordset) {
                SXSSFRow sheetRow = sheet.createRow(row)
                if (exporter) {
                    // Normalize row
                    Map normalizedRow = null
                    if (record in Map) normalizedRow = record as Map
                    else {
                        normalizedRow = new LinkedHashMap()
                        normalizedRow.put('id', ObjectUtils.getValue(record, 'id'))
                        if (columns != null)
                            for (String column : columns) {
                                Object value = ObjectUtils.getValue(record, column)
                                normalizedRow[column] = value
                            }
                    }
                    // Exec custom exporter
                    exporter.call(normalizedRow)
                    record = normalizedRow
                }
                col = 0
                if (columns != null ) for (String column: columns) {
                    SXSSFCell c = sheetRow.createCell(col)
                    def value = record[column]
                    // Only null leaves the created cell without a value; zero and false are written.
                    if (value != null) {
                        // A Class case label matches by assignability, so Integer or BigDecimal
                        // values hit the Number case and are converted to Double, and
                        // java.util.Date subclasses use the date-only style. Values of any other
                        // type are written as strings.
                        switch (value.class) {
                            case LocalDateTime: c.setCellValue(value as LocalDateTime);c.setCellStyle(dateTimeCell);break
                            case LocalDate: c.setCellValue(value as LocalDate) ;c.setCellStyle(dateCell);break
                            case Date: c.setCellValue(value as Date);c.setCellStyle(dateCell);break
                            case Boolean: c.setCellValue(value as Boolean);c.setCellStyle(booleanCell);break
                            case Number: c.setCellStyle(numberCell); c.setCellValue(value as Double);break
                            default: c.setCellValue(value as String)
                        }
                    }
                    col++
                }
                row++
            }
        // Writes the whole workbook to the stream and then closes the stream itself and deletes
        // the workbook's temporary files.
        workbook.write(os)
        os.flush()
        os.close()
        workbook.dispose()
        workbook.close()
    }

    /**
     * Opens the file for writing, creating it or truncating an existing file.
     */
    private static FileOutputStream outputStreamFromFilename(String filename) {
        File file = new File(filename)
        return new FileOutputStream(file)
    }
}
