/*
 * Exercises ArchiveFileCleaner.deleteFileFromArchive and the unpack and pack helpers against real
 * archives built by the zip, tar, compress, 7za and rar command-line tools, then runs a full
 * Cleaner over archives nested in archives. Each test builds its inputs in a fresh temporary
 * folder, so those tools must be on the PATH. Results are checked through TestFiles.entries, not
 * through the code under test.
 */
package com.welromex.tpip.cci

import com.welromex.tpip.cci.util.CompressArchiveFile
import com.welromex.tpip.cci.util.ExtractArchiveFile
import com.welromex.tpip.cci.util.Log
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.welromex.tpip.cci.TestFiles.*

class ArchiveFileCleanerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()
    File dir

    @Before
    void setUp() {
        // Log is a shared singleton, so its error text is cleared to keep one test's errors out of
        // the next.
        Log.instance.errorLogFileContent = ""
        dir = tree(tmp.root, "in/a.txt", "in/b.txt")
    }

    int delete(File archive, String entry, String type) {
        return ArchiveFileCleaner.deleteFileFromArchive(archive.path, [entry] as HashSet, type)
    }

    @Test
    void deleteFileFromArchiveRemovesOneEntryFromEachFormat() {
        File src = new File(dir, "in")
        ["x.zip": "zip", "x.jar": "jar", "x.war": "war", "x®.zip": "zip"].each { name, type ->
            run(src, "zip", "-q", "../$name", "a.txt", "b.txt")
        }
        run(src, "tar", "-cf", "../x.tar", "a.txt", "b.txt")
        run(src, "tar", "-czf", "../x.tar.gz", "a.txt", "b.txt")
        run(src, "tar", "-czf", "../x.tgz", "a.txt", "b.txt")
        run(src, "tar", "-cjf", "../x.tar.bz2", "a.txt", "b.txt")
        run(src, "7za", "a", "../x.7z", "a.txt", "b.txt")
        // Deleting a.txt must return zero errors and leave only b.txt for every format; the name
        // is the assertion message, so a failure shows which format broke.
        ["x.zip": "zip", "x.jar": "jar", "x.war": "war", "x®.zip": "zip", "x.tar": "tar", "x.tar.gz": "tar.gz",
         "x.tgz": "tgz", "x.tar.bz2": "tar.bz2", "x.7z": "7z"].each { name, type ->
            File archive = new File(dir, name)
            assert delete(archive, "a.txt", type) == 0: name
            assert entries(archive) == ["b.txt"] as Set: name
        }
        // The rar is made from dir, so its entries carry the in/ prefix and the listing also shows
        // the in folder itself.
        run(dir, "rar", "a", "x.rar", "in")
        assert delete(new File(dir, "x.rar"), "in/a.txt", "rar") == 0
        assert entries(new File(dir, "x.rar")) == ["in", "in/b.txt"] as Set
    }

    @Test
    void deleteFileFromArchiveCountsAFolderAnUnknownTypeOrAnEmptyTarAsOneError() {
        // A folder passed as a zip and a plain file passed with an unknown type each count as one
        // error, and the plain file keeps its content.
        assert delete(new File(dir, "in"), "a.txt", "zip") == 1
        assert delete(new File(dir, "in/a.txt"), "b.txt", "txt") == 1
        run(dir, "tar", "-cf", "empty.tar", "-T", "/dev/null")
        assert delete(new File(dir, "empty.tar"), "a.txt", "tar") == 1
        assert new File(dir, "in/a.txt").text == "a.txt"
    }

    @Test
    void deleteFileFromArchiveRecompressesATarZ() {
        run(new File(dir, "in"), "tar", "-cf", "../x.tar", "a.txt", "b.txt")
        // compress replaces x.tar with x.tar.Z, so the later check that x.tar is absent shows the
        // cleaner removes its own decompressed copy.
        run(dir, "compress", "-f", "x.tar")
        assert delete(new File(dir, "x.tar.Z"), "a.txt", "tar.Z") == 0
        assert !new File(dir, "x.tar").exists()
        assert entries(new File(dir, "x.tar.Z")) == ["b.txt"] as Set
    }

    @Test
    void deleteFileFromArchiveKeepsATarBesideATarBz2OrTarZ() {
        File src = new File(dir, "in")
        run(src, "tar", "-cjf", "../x.tar.bz2", "a.txt", "b.txt")
        // x.tar is packed with both files, compressed away into x.tar.Z, then packed again with
        // only a.txt, leaving an unrelated x.tar beside both compressed archives.
        run(src, "tar", "-cf", "../x.tar", "a.txt", "b.txt")
        run(dir, "compress", "-f", "x.tar")
        run(src, "tar", "-cf", "../x.tar", "a.txt")
        ["x.tar.bz2": "tar.bz2", "x.tar.Z": "tar.Z"].each { name, type ->
            assert delete(new File(dir, name), "a.txt", type) == 0: name
            assert entries(new File(dir, name)) == ["b.txt"] as Set: name
            assert entries(new File(dir, "x.tar")) == ["a.txt"] as Set: name
        }
        assert dir.list() as Set == ["in", "x.tar", "x.tar.bz2", "x.tar.Z"] as Set
    }

    @Test
    void unpackAndPackReportFailuresAndUnpackKeepsRarFolders() {
        ["zip", "tar", "tar.gz", "tar.bz2", "tar.Z"].each { type ->
            assert ExtractArchiveFile.unpack(type, new File(dir, "none.$type").path, new File(dir, "ws/none").path): type
            assert CompressArchiveFile.pack(type, new File(dir, "out.$type").path, new File(dir, "none/x").path): type
        }
        run(dir, "rar", "a", "x.rar", "in")
        assert !ExtractArchiveFile.unpack("rar", new File(dir, "x.rar").path, new File(dir, "ws/x").path)
        // A successful rar unpack gives a falsy result and keeps the in folder in the workspace.
        assert new File(dir, "ws/x/in/a.txt").text == "a.txt"
    }

    @Test
    void cleanRemovesEntryBelowATarZInsideAZipOrInsideATarBz2() {
        File root = tmp.newFolder("proj")
        run(new File(dir, "in"), "zip", "-q", "../deep.zip", "a.txt", "b.txt")
        run(dir, "tar", "-cjf", "${root.path}/outer.tar.bz2", "deep.zip")
        run(dir, "tar", "-cf", "inner.tar", "deep.zip")
        run(dir, "compress", "-f", "inner.tar")
        // outer.zip holds inner.tar.Z, which holds deep.zip, plus its own in/a.txt that shares the
        // name of the entry being removed.
        run(dir, "zip", "-q", "${root.path}/outer.zip", "inner.tar.Z", "in/a.txt")
        File book = workbook(tmp.root, [["outer.zip/inner.tar.Z/deep.zip", "a.txt"], ["outer.tar.bz2/deep.zip", "a.txt"]])
        new Cleaner(book.path, "list", "A", root.path, new File(tmp.root, "dest").path, "B").clean()

        File check = tmp.newFolder("check")
        run(check, "unzip", "-q", "${root.path}/outer.zip")
        assert entries(new File(check, "inner.tar.Z")) == ["deep.zip"] as Set
        run(check, "tar", "-xf", "inner.tar.Z")
        assert entries(new File(check, "deep.zip")) == ["b.txt"] as Set
        assert new File(check, "in/a.txt").exists()
        run(check, "tar", "-xf", "${root.path}/outer.tar.bz2")
        assert entries(new File(check, "deep.zip")) == ["b.txt"] as Set
        // Only the two outer archives remain, so no work folder or unpacked layer is left in the
        // project root.
        assert root.list() as Set == ["outer.zip", "outer.tar.bz2"] as Set
    }
}
