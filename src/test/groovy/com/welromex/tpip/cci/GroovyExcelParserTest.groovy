/*
 * Checks how GroovyExcelParser turns workbook rows into the removal map, counts unreadable input
 * as errors and prunes nested folder keys.
 */
package com.welromex.tpip.cci

import com.welromex.tpip.cci.bean.ExcelFileInfo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GroovyExcelParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void parseFileReadsRowsUntilTheFirstBlankPathCell() {
        File book = TestFiles.workbook(tmp.root, [
                ["a.txt", null],
                ["lib/x.zip", "p\\one.class"],
                ["lib/x.zip", "two.class"],
                ["docs/", null],
                [null, "ignored"],
                ["after.txt", null]])
        def parser = new GroovyExcelParser()
        def res = parser.parseFile(new ExcelFileInfo(filePath: book.path, sheetName: "list", projRoot: "C:\\proj",
                sheetColumn: "A", archiveColumn: "B"))
        // Paths join the project root with a slash once backslashes become slashes, entries of a
        // repeated path merge into one set, and after.txt is absent because reading stops at the
        // blank path cell.
        assert res.removalMap == ["C:/proj/a.txt": [] as Set, "C:/proj/lib/x.zip": ["p/one.class", "two.class"] as Set,
                                  "C:/proj/docs/": [] as Set]
        assert parser.errorCount == 0
    }

    @Test
    void parseFileCountsAMissingUnreadableOrSheetlessWorkbookAsAnError() {
        File text = tmp.newFile("list.xlsx")
        text.text = "not a workbook"
        File book = TestFiles.workbook(tmp.newFolder(), [["a.txt", null]])
        def parser = new GroovyExcelParser()
        // A missing file, a text file named .xlsx and an absent sheet each give an empty map and
        // add one to the same parser's errorCount.
        [new File(tmp.root, "none.xlsx"), text].each {
            assert parser.parseFile(new ExcelFileInfo(filePath: it.path, sheetName: "list", projRoot: "/p",
                    sheetColumn: "A", archiveColumn: "B")).removalMap.isEmpty()
        }
        assert parser.parseFile(new ExcelFileInfo(filePath: book.path, sheetName: "other", projRoot: "/p",
                sheetColumn: "A", archiveColumn: "B")).removalMap.isEmpty()
        assert parser.errorCount == 3
    }

    @Test
    void cleanUpParseResKeysDropsNestedFolderOnlyWhenBothAreEmpty() {
        def parser = new GroovyExcelParser()
        HashMap<String, HashSet<String>> map = ["r/a/": [] as HashSet, "r/a/b/": [] as HashSet, "r/c/": [] as HashSet,
                                                "r/c/d/": ["e"] as HashSet]
        parser.cleanUpParseResKeys(map)
        // r/a/b/ goes because it and r/a/ both stand for whole folders; r/c/d/ stays because it
        // lists an entry.
        assert map.keySet() == ["r/a/", "r/c/", "r/c/d/"] as Set
    }
}
