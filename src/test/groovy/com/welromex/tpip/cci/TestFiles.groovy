/*
 * Test helpers: writes a workbook for the parser and runs the archive tools to build and list
 * test archives.
 */
package com.welromex.tpip.cci

import org.apache.poi.xssf.usermodel.XSSFWorkbook

class TestFiles {

    /** Writes rows of [path, archive entry] (null for an empty cell) to sheet "list", columns A and B. */
    static File workbook(File dir, List<List<String>> rows) {
        File file = new File(dir, "list.xlsx")
        new XSSFWorkbook().withCloseable { wb ->
            def sheet = wb.createSheet("list")
            rows.eachWithIndex { cells, i ->
                def row = sheet.createRow(i)
                cells.eachWithIndex { value, j -> if (value != null) row.createCell(j).setCellValue(value) }
            }
            file.withOutputStream { wb.write(it) }
        }
        return file
    }

    /** Writes each named file with its own name as content under dir. */
    static File tree(File dir, String... names) {
        names.each { new File(dir, it).with { parentFile.mkdirs(); text = it.name } }
        return dir
    }

    static String run(File dir, String... cmd) {
        def proc = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start()
        String out = proc.inputStream.text
        assert proc.waitFor() == 0: "${cmd.join(' ')}: $out"
        return out
    }

    /** Names of the entries in an archive, as tar (for the tar family) or 7za lists them. */
    static Set<String> entries(File archive) {
        if (archive.name =~ /\.(tar|tgz)/) {
            return run(archive.parentFile, "tar", "-tf", archive.path).readLines() as Set
        }
        String out = run(archive.parentFile, "7za", "l", "-slt", archive.path)
        return out.readLines().findAll { it.startsWith("Path = ") }.drop(1).collect { it - "Path = " } as Set
    }
}
