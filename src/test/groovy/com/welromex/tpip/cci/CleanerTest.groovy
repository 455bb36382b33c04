/*
 * Drives the whole clean-up through CleanerCLI.main with a generated workbook and a project tree
 * in a temporary folder. It then checks the disk, the copies in dest, and the log.txt and
 * errLog.txt files written to the working directory. The singleton Log is cleared before each
 * test, so those files hold only that run.
 */
package com.welromex.tpip.cci

import com.welromex.tpip.cci.util.Log
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.welromex.tpip.cci.TestFiles.*

class CleanerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()
    File root
    File dest

    @Before
    void setUp() {
        Log.instance.logFileContent = ""
        Log.instance.errorLogFileContent = ""
        root = tmp.newFolder("proj")
        // dest is only named, not made, so its absence later shows that nothing was copied.
        dest = new File(tmp.root, "dest")
    }

    void runCli(List<List<String>> rows) {
        File book = workbook(tmp.root, rows)
        // The options give the sheet, path column A, entry column B, project root and destination,
        // matching what TestFiles.workbook writes.
        CleanerCLI.main("-f", book.path, "-n", "list", "-c", "A", "-a", "B", "-r", root.path, "-d", dest.path)
    }

    @Test
    void cleanRemovesFilesFoldersArchivesAndEntriesAfterCopyingThem() {
        tree(root, "p.txt", "keep.txt", "dir/q.txt", "z/x.txt", "z/sub/y.txt", "z/k.txt")
        // Zipping with -r from inside z gives the entries x.txt, k.txt, sub and sub/y.txt.
        run(new File(root, "z"), "zip", "-qr", "../e.zip", ".")
        run(root, "tar", "-czf", "w.tar.gz", "keep.txt")
        // dir/ names a folder, e.zip appears on two rows, and sub\\y.txt checks that backslashes
        // become slashes.
        runCli([["p.txt", null], ["dir/", null], ["w.tar.gz", null], ["e.zip", "x.txt"], ["e.zip", "sub\\y.txt"]])

        assert !new File(root, "p.txt").exists() && !new File(root, "dir").exists() && !new File(root, "w.tar.gz").exists()
        // The sub folder entry survives although its only file is removed.
        assert entries(new File(root, "e.zip")) == ["k.txt", "sub"] as Set
        assert new File(dest, "p.txt").text == "p.txt" && new File(dest, "dir/q.txt").exists()
        assert new File(dest, "w.tar.gz").exists() && entries(new File(dest, "e.zip")).contains("x.txt")
        String log = new File("log.txt").text
        // Two plain items and one whole archive are removed; four items are copied, because both
        // e.zip rows share one key.
        assert log.contains("NonArchive Files To Be Removed: 2") && log.contains("Archive Files To BeRemoved: 1")
        assert log.contains("Total Files Copied to destination: 4")
        String errLog = new File("errLog.txt").text
        assert errLog.contains("File existence test: passed") && errLog.contains("Total errors during clean up: 0")
    }

    @Test
    void missingListedFileStopsTheCleanUp() {
        tree(root, "p.txt")
        runCli([["p.txt", null], ["gone.zip", "a.txt"]])

        // The missing gone.zip stops everything: p.txt stays and nothing is copied.
        assert new File(root, "p.txt").exists() && !dest.exists()
        String errLog = new File("errLog.txt").text
        assert errLog.contains(new File(root, "gone.zip").path) && errLog.contains("File existence test: failed")
    }

    @Test
    void cleanRemovesEntryOfArchiveNestedInArchive() {
        tree(root, "in/c.txt", "in/d.txt", "out/keep.txt")
        run(new File(root, "in"), "zip", "-q", "../out/inner.jar", "c.txt", "d.txt")
        run(new File(root, "out"), "zip", "-qr", "../outer.zip", ".")
        runCli([["outer.zip/inner.jar", "c.txt"]])

        File outer = new File(root, "outer.zip")
        assert entries(outer) == ["keep.txt", "inner.jar"] as Set
        File check = tmp.newFolder("check")
        run(check, "unzip", "-q", outer.path)
        assert entries(new File(check, "inner.jar")) == ["d.txt"] as Set
        // No workspace is left in the project root.
        assert root.list() as Set == ["in", "out", "outer.zip"] as Set
        assert new File("errLog.txt").text.contains("Total errors during clean up: 0")
    }

    @Test
    void missingRequiredOptionExitsWithoutCleaning() {
        tree(root, "p.txt")
        File book = workbook(tmp.root, [["p.txt", null]])
        def out = new ByteArrayOutputStream()
        def stdout = System.out
        // The manager turns System.exit into an exception the test can catch, while allowing every
        // other permission.
        System.securityManager = new SecurityManager() {
            void checkPermission(java.security.Permission perm) {}
            void checkExit(int status) { throw new SecurityException("exit $status") }
        }
        System.out = new PrintStream(out)
        try {
            // No -d is given, so the CLI must print usage and exit with status 1 before cleaning.
            CleanerCLI.main("-f", book.path, "-n", "list", "-c", "A", "-a", "B", "-r", root.path)
            assert false: "no exit"
        } catch (SecurityException e) {
            assert e.message == "exit 1"
        } finally {
            System.securityManager = null
            System.out = stdout
        }
        assert out.toString().contains("usage: java -jar CleanFile-1.0-GTLC.jar")
        assert new File(root, "p.txt").exists()
    }
}
