/*
 * Names the Excel workbook to parse: its path, the sheet, the project root prepended to each
 * listed path, and the letters of the path column and the archive entry column.
 */
package com.welromex.tpip.cci.bean

class ExcelFileInfo {

    String filePath
    String sheetName
    String projRoot
    String sheetColumn
    String archiveColumn

}
