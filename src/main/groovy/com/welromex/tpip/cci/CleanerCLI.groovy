/*
 * Reads command-line options naming an Excel workbook, sheet, list column, archive column, project
 * root and destination directory, then builds a Cleaner from them and calls its clean method. Path
 * options get their backslashes turned into forward slashes first, while sheet and column names
 * pass through unchanged.
 */
package com.welromex.tpip.cci

class CleanerCLI {

    static void main(String... args) {
        def cli = new CliBuilder(
            usage: "java -jar CleanFile-1.0-GTLC.jar \n --excelFile <full-path-to-excel-file> \n --excelSheetName <excel-file-sheet-name-include-exclude-file-list> \n --destDir <dir-name-to-store-copy-files> \n --excelColumnName <column-name-of-sheet> \n --archiveColumnName <file-in-archive-column-name>\n --projectRoot <project-root-path>",
            header: '\nAvailable options (use -h for help):\n',
            footer: '\nInformation provided via above options is used to process, internal Use Only.\n'
        )

        cli.h   (longOpt: 'help', 'usage information')
        cli.f   (longOpt: 'excelFile', required: true, args: 1, argName: 'excludeFile', 'full path to excel file')
        cli.n   (longOpt: 'excelSheetName', required: true, args: 1, argName: 'sheetName', 'full name of excel sheet ')
        cli.c   (longOpt: 'excelColumnName', required: true, args: 1, argName: 'columnName', 'column name contains list file want to exclude')
        cli.d   (longOpt: 'destDir', required: true, args: 1, argName: 'destDir', 'destinationDir for files that want to replicated')
        cli.r   (longOpt: 'projectRoot', required: true, args: 1, argName: 'projectRoot', 'root directory for Project')
        cli.a   (longOpt: 'archiveColumnName', required: true, args: 1, argName: 'archiveColumn', 'column indicate if it is inside archive')
        // Each option except help is declared required with one argument, so parse fails when any
        // of them is absent.
        def options = cli.parse(args)
        // CliBuilder's parse returns null on a parse failure, so the program stops with exit
        // status 1 before any cleaning starts.
        if (!options) { System.exit(1) }

        if ( options.h)
            cli.usage()

        // The regex matches one literal backslash, so a value like C:\work\list.xlsx becomes
        // C:/work/list.xlsx.
        def excludefile = options."excelFile".replaceAll('(\\\\)','/')
        def sheet       = options."excelSheetName"
        def column      = options."excelColumnName"
        def root        = options."projectRoot".replaceAll('(\\\\)','/')
        def archiveIndicator = options."archiveColumnName"
        def dest        = options."destDir".replaceAll('(\\\\)','/')

        // The destination directory is passed before the archive column name, which differs from
        // the order the options were read.
        Cleaner cleaner = new Cleaner(excludefile, sheet, column, root, dest, archiveIndicator)
        cleaner.clean()
    }

}
