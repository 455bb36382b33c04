/*
 * Reads one sheet of an Excel workbook with Apache POI and fills a shared ExcelParseResult from
 * it. parseFile opens the workbook and walks the rows in order, passing each row to getRowData.
 * getRowData reads the base cell and the archive cell, using getValue to turn each cell into a
 * string, number, date, boolean or formula text. It then hands the pair to updateRemovalMap.
 * Parsing stops at the first row whose base cell is blank, and failures while opening or closing
 * the file are logged and counted in errorCount. cleanUpParseResKeys is a separate pass over a
 * removal map that drops nested directory keys.
 */
package com.welromex.tpip.cci

import com.welromex.tpip.cci.bean.ExcelFileInfo
import com.welromex.tpip.cci.bean.ExcelParseResult
import com.welromex.tpip.cci.util.Log

import org.apache.poi.openxml4j.exceptions.InvalidFormatException
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.ss.util.CellReference

class GroovyExcelParser {

    def ALLOWED_CHARS_REGEX_PATTERN = '^[A-Za-z0-9~!@#$%^&()_+`\\-={}\\[\\];\',./ ]'
    /**
     * One result object per parser instance; parseFile returns this same object, so repeated calls
     * on one parser add to the same result.
     */
    ExcelParseResult parRes = new ExcelParseResult()
    Log log = Log.getInstance()
    /**
     * Incremented once for each failure caught while opening or closing the file and never reset
     * here.
     */
    int  errorCount = 0

    /**
     * @param excelFileInfo path, sheet name, project root and column letters of the Excel file
     * @return the parse result filled from the rows of the sheet
     */
    ExcelParseResult parseFile(ExcelFileInfo excelFileInfo) throws IOException, FileNotFoundException {
        String excelPath = excelFileInfo.getFilePath()
        String sheetName = excelFileInfo.getSheetName()
        // Backslashes become forward slashes, so "C:\proj" becomes "C:/proj" before it is joined
        // with "/" in getRowData.
        String projRoot = excelFileInfo.getProjRoot().replaceAll("(\\\\)", "/")
        String colBase = excelFileInfo.getSheetColumn()
        String colExtend = excelFileInfo.getArchiveColumn()

        InputStream inp = null
        Workbook wb = null
        log.printLog('Parse excel file...')

        try {
            inp = new FileInputStream(excelPath)
            wb = WorkbookFactory.create(inp)
        }
        catch (FileNotFoundException e) {
            log.printLog("No such excel file on the given path ${excelPath}")
            e.printStackTrace()
            errorCount = errorCount + 1
        }
        catch (InvalidFormatException | IOException e) {
            log.printLog('Invalid format. Expecting .xlsx')
            e.printStackTrace()
            errorCount = errorCount + 1
        }
        finally {
            // This runs whether or not the workbook was created, so the stream is closed on every
            // path out of the try.
            try {
                if (inp != null)
                    inp.close()
            } catch (IOException e) {
                log.printLog("The file can not processed. Maybe it was broken, please check the file.")
                e.printStackTrace()
                errorCount = errorCount + 1
            }
        }

        // Nothing is parsed when the workbook could not be opened; the failure is counted above.
        if (wb == null)
            return parRes
        Sheet sheet = wb.getSheet(sheetName)
        if (sheet == null) {
            log.printLog("No sheet ${sheetName} in the excel file ${excelPath}")
            errorCount = errorCount + 1
            return parRes
        }
        Iterator rowIt = sheet.rowIterator()
        while (rowIt.hasNext()) {
            def row = rowIt.next()
            def columnValue = getRowData(row, colBase, colExtend, projRoot)
            // The sentinel string marks the end of the data, so rows after the first blank base
            // cell are never read, even if they hold values.
            if (columnValue == "Blank_cell"){
                log.printLog("This col is blank, Parsing will stop at here")
                break
            }
        }

        log.printLog('Parse excel file done')
        return parRes
    }

    /**
     * Removes directory keys nested in another directory key when both have no entries.
     * @param res removal map
     * @return the list of removed keys
     */
    def cleanUpParseResKeys(HashMap<String, HashSet<String>> res) {
        Set keys = res.keySet()
        def deleteKeys = []
        // Every ordered pair of distinct keys is compared, so the cost grows with the square of
        // the key count.
        for (String key : keys) {
            for (String key2 : keys) {
                // A key that starts with another directory key is nested under it, for example
                // "a/b/" under "a/". Only the nested key is marked, and only when both sets are
                // empty.
                if (key != key2 && key.startsWith(key2) && checkPathIsDirectory(key) && checkPathIsDirectory(key2)) {
                    HashSet<String> set1 = res.get(key)
                    HashSet<String> set2 = res.get(key2)
                    if (set1.size() == 0 && set2.size() == 0) {
                        deleteKeys.add(key)
                    }
                }
            }
        }
        // Removal waits until after both loops so the key set is not changed while it is being
        // iterated. Groovy's each returns the list, so the method returns the removed keys.
        deleteKeys.each {res.remove(it)}
    }

    /* a path ending with "/" is a directory */
    def checkPathIsDirectory(String path) {
        // An empty path makes charAt(-1) throw StringIndexOutOfBoundsException.
        return path.charAt(path.length() - 1) == '/'
    }

    /**
     * get values in the base column and the archive column
     * @param row current row being parsed
     * @param colBase letter of the base column
     * @param fileInArchive letter of the archive column
     * @param projRoot root directory prepended to the base column value
     * @return result of updating the removal map, or "Blank_cell" if the base cell is blank
     */
    def getRowData(Row row, String colBase, String fileInArchive, String projRoot) throws NullPointerException {
        /* convert the given column to an integer index */
        def colBaseIndex = CellReference.convertColStringToIndex(colBase)
        // Column letters map to zero-based indexes, so "A" gives 0, "C" gives 2 and "AA" gives 26.
        def colWithArchive = CellReference.convertColStringToIndex(fileInArchive)
        /* get the data by a index */
        Cell cell = row.getCell(colBaseIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)
        Cell cellWithArchive = row.getCell(colWithArchive, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)
        if (cell == null){
            log.printLog("Input column does not have any value, please input correct column")
            throw new NullPointerException()
        }
        // Under CREATE_NULL_AS_BLANK, a missing base cell and an empty one both come back as
        // BLANK, and either ends the parse.
        if (cell.getCellTypeEnum() == CellType.BLANK){
            return "Blank_cell"
        }

        def columnValue = getValue(cell)
        // A root of "C:/proj" and a value of "src/a.txt" give "C:/proj/src/a.txt". A numeric value
        // such as 3 would appear as "3.0".
        String baseValue = projRoot + "/" + columnValue

        if(cellWithArchive.getCellTypeEnum() != CellType.BLANK){
            def archiveColumnValue = getValue(cellWithArchive)
            String colExtendValue = archiveColumnValue
            return parRes.updateRemovalMap(baseValue, colExtendValue)
        }
        // When the archive cell is blank, a single space is passed in place of an archive value.
        return parRes.updateRemovalMap(baseValue, " ")
    }

    /**
     * get values from input cell
     * @param cell to get data
     * @return value of cell
     */
    def getValue(Cell cell) throws NullPointerException {
        def value = null
        switch (cell.cellTypeEnum) {
            case CellType.STRING:
                value = cell.getRichStringCellValue().getString()
                break
            case CellType.NUMERIC:
                // Date-formatted numbers come back as a Date. Other numbers come back as a Double,
                // so 5 reads as 5.0.
                value = DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue()
                break
            case CellType.BOOLEAN:
                value = cell.getBooleanCellValue()
                break
            case CellType.FORMULA:
                // Returns the formula text itself, not its computed result.
                value = cell.getCellFormula()
                break
            // BLANK, ERROR and any other type yield an empty string.
            default:
                value = ""
        }
        return value
    }

}
