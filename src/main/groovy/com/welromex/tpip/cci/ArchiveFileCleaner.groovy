/*
 * Walks a tree of nested archive nodes and removes listed entries from each archive by running
 * external command-line tools such as zip, 7z, tar, rar, gzip, bzip2, compress, mv and rm. process
 * visits each top-level node. processTreeNode deletes the node's own entries, unpacks it into a
 * target workspace when it has children, recurses into them, and repacks afterwards.
 * deleteFileFromArchive picks a per-format cleaner from the node's extension; each cleaner returns
 * a count of failed steps that is added to the node's errorCount. Per-entry failures are also
 * collected in a shared static set and printed once the whole tree is done.
 */
package com.welromex.tpip.cci

import com.welromex.tpip.cci.bean.NestArchiveNode
import com.welromex.tpip.cci.util.Log
import com.welromex.tpip.cci.util.PathUtils

import java.sql.Timestamp

class ArchiveFileCleaner {
    static Log log = Log.getInstance()
    static Config config = new Config()

    /**
     * Static fields initialise in order, so config is already built when this is read.
     */
    public static final def extList = config.extList

    /**
     * Shared by every cleaner and every call to process, and nothing here clears it. Being a set,
     * identical messages are kept once, and they print in hash order rather than in the order they
     * occurred.
     */
    static HashSet<String> removeUnsuccessfulResult = new HashSet<>()

    /**
     * Names containing either character make cleanZipJar use 7z instead of zip.
     */
    static String[] ILLEGAL_CHARS = ['®', '©']


    static void process(TreeMap<String, NestArchiveNode> tree) {
        // TreeMap iteration visits top-level archives in sorted key order.
        tree.each { k, v ->
            processTreeNode(v)
        }

        // Failures are reported together here, after every node, so they are not buried in
        // per-node logging.
        if(removeUnsuccessfulResult.size()>0){
            removeUnsuccessfulResult.each {
                log.printLog(it)
            }
        }

    }

    /**
     * The order matters: the node's own entries are removed before it is unpacked, children are
     * cleaned only after extraction, and repacking comes last so it picks up the cleaned children.
     */
    static void processTreeNode(NestArchiveNode node) {
        String workSpaceLocation = node.getCurrentWorkspace()
        // This guard matters because deleteFileFromArchive treats an empty set as a request to
        // delete the whole archive.
        if (node.fileToRemoveSet.size() > 0) {

            int errorCount = deleteFileFromArchive(workSpaceLocation, node.fileToRemoveSet, node.ext)
            node.errorCount += errorCount
        }
        if (node.children.size() > 0) {
            log.printLog("Decompress: $workSpaceLocation to $node.targetWorkspace")
            node.decompress(node.ext, workSpaceLocation, node.targetWorkspace)
            log.printLog("Decompress done")
        }
        node.children.each {
            processTreeNode(it)
        }
        // Repacking keys on the node's decompressed flag, not on whether it has children.
        if (node.decompressed) {
            log.printLog("Compress: $node.targetWorkspace to $workSpaceLocation")
            node.compress(node.ext, workSpaceLocation, node.targetWorkspace)
            log.printLog("Compress done")
        }

    }


    /**
     * remove removeFileSet from archive file destFilePath
     * fileType is config.zip/config.tar/config.jar etc.
     * return how many failed times happen
     * **/
    static int deleteFileFromArchive(String destFilePath, HashSet<String> removeFileSet, String fileType) {
        int errorCount = 0

        File file = new File(destFilePath)
        // A directory is counted as one error, and no tool is run on it.
        if (file.isDirectory()) {
            log.printErrorLog("$destFilePath not an actual archive file, skipping...")
            errorCount++
            return errorCount
        }

        // With nothing to remove, the archive is removed with rm -f and only that result is
        // counted.
        if (removeFileSet.size() == 0) {
            log.printLog("Nothing to be deleted from archive file, delete the whole archive file instead")
            errorCount += deleteArchiveFile(destFilePath)
            return errorCount
        }

        // A Groovy switch with a list case matches when fileType is an element of the list.
        switch (fileType) {
            case [config.zip, config.jar, config.war]:
                errorCount += cleanZipJar(destFilePath, removeFileSet, fileType)
                break
            case config.tar:
                errorCount += cleanTar(destFilePath, removeFileSet, fileType)
                break
            case config.rar:
                errorCount += cleanRAR(destFilePath, removeFileSet, fileType)
                break
            case config.sevenz:
                errorCount += clear7Z(destFilePath, removeFileSet, fileType)
                break
            case [config.targz, config.tarbz2, config.tarz]:
                errorCount += cleanGZip(destFilePath, removeFileSet, fileType)
                break
            // tgz goes through a rename so the tar.gz path can handle it.
            case [config.tgz]:
                errorCount += cleanTgzHack(destFilePath, removeFileSet, fileType)
                break

            // An unknown type counts as one error and the archive is left untouched.
            default:
                log.printErrorLog("Unsupported file type $fileType, please report to development team")
                errorCount += 1
        }
        return errorCount

    }

    /**
     * removeFileSet may contains file name like 'dir1/dir2/dir3'
     * **/
    static int cleanZipJar(String destPath, HashSet<String> removeFileSet, String fileType) {
        Integer errorCount = 0
        int removeNum = removeFileSet.size()
        log.printLog("\n- Deleting ${removeNum} files from $destPath -")
        removeFileSet.each {
            log.printLog(" Deleting $it from $destPath, file type is $fileType")
            Object res = null
            // The archive path and the entry name are both checked, and a hit in either one
            // switches this entry to 7z.
            boolean isSpecialChar = containsSpecialCharacter(destPath) || containsSpecialCharacter(it)
            if (isSpecialChar) {
                // zip can not handle these characters, use 7z instead
                log.printLog(" Special character detected in file $destPath / $it")
                // The 7z 'd' command deletes the entry in place, as zip -d does.
                res = [config.sevenza, 'd', "${destPath}", "${it}"].execute()
            } else {
                res = [config.zip, '-d', "${destPath}", "${it}"].execute()
            }

            // waitFor must finish before exitValue, which would throw on a running process. In
            // Groovy any nonzero exit code is truthy, so every nonzero code counts as a failure.
            res.waitFor()
            if (res.exitValue()) {
                removeUnsuccessfulResult.add(" Errors when remove file :$it from $fileType $destPath ")
                log.printErrorLog(" Error when remove file :$it from $destPath, file type is $fileType")
                log.printErrorLog(res.err.text)
                errorCount++
            }
        }
        // errorCount counts failed entries, so 0 means every entry in the set was removed.
        if (errorCount == 0)
            log.printLog("- Successfully deleted all $removeNum file from  $fileType Archive file $destPath -\n")
        else
            log.printErrorLog("- There are $errorCount files failed delete -\n")
        return errorCount
    }

    /**
     * entries of removeFileSet are resolved against the path of the archive,
     * or get a heading './' when the archive lists its entries that way
     * **/
    static int cleanTar(String destPath, HashSet<String> removeFileSet, String fileType) {
        Integer errorCount = 0
        int removeNum = removeFileSet.size()
        log.printLog("\n- Deleting ${removeNum} files from $destPath -")
        // Lists the archive's entries so the stored naming style can be matched before deleting.
        def list_cmd = [config.tar, '-t', '-f', destPath].execute()

        def output = list_cmd.in.text
        // Splits the listing on whitespace, and only the first token is consulted below. An
        // empty listing has no token, and its names are used as they are.
        def files = output.split()
        List destFileRoute = Arrays.asList(destPath.split("/"))
        removeFileSet.each {
            log.printLog(" Deleting $it from $destPath, file type is $fileType")
            def itFullPath = null
            // If the first listed entry starts with './', every entry name is given that prefix.
            if (files.size() > 0 && files[0].startsWith("./")) { // not actually known clearly, why there is a heading ./
                itFullPath = './' + it
            } else {
                String[] removalFileRoute = it.split("/") // '/d1/d2/d3.pdf' or 'd3.pdf' case
                // Example: destPath '/work/d1/d2/a.tar' gives route ['', 'work', 'd1', 'd2',
                // 'a.tar']. The entry 'd1/d2/d3.pdf' matches 'd1' at index 2, so the prefix is
                // '/work' and the name becomes '/work/d1/d2/d3.pdf'.
                def idx = destFileRoute.indexOf(removalFileRoute[0]) // check whether dest path contains path like '/d1/d2'
                // A leading '/' makes the first segment '', which indexOf finds at 0. Neither 0
                // nor -1 (no match) passes this test, so those names are used unchanged.
                if (idx > 0) {
                    def prefix = String.join("/", destFileRoute.subList(0, idx))
                    itFullPath = prefix+"/"+it
                }else{
                    itFullPath = it
                }
            }

            // One tar --delete per entry, so one bad name does not stop the rest.
            def res = [config.tar, "--file=${destPath}", '--delete', "${itFullPath}"].execute()
            res.waitFor()
            if (res.exitValue()) {
                removeUnsuccessfulResult.add(" Error happen when remove file:$it from Archive file $destPath")
                log.printErrorLog(" Error happen when remove file: $it from Archive file $destPath")
                log.printErrorLog(res.err.text)
                errorCount++
            }
        }
        if (errorCount == 0)
            log.printLog("- Successfully delete $removeNum file from $fileType Archive file $destPath -\n")
        else
            log.printErrorLog("- There are $errorCount files failed delete -\n")
        return errorCount
    }

    static int cleanGZip(String destPath, HashSet<String> removeFileSet, String fileType) {
        int errorCount = 0
        // Takes the text after the last dot, e.g. 'gz' for a fileType of 'tar.gz'.
        String typeSuffix = fileType.split("\\.").last()
        // bunzip2 and compress unpack onto the tar name beside the archive; when that name is
        // taken, the archive is cleaned under a temporary name, as the gzip branch does, and moved
        // back afterwards, so the existing tar is not overwritten.
        String origDestPath = destPath
        if (fileType in [config.tarbz2, config.tarz] && new File(destPath.substring(0, destPath.size() - typeSuffix.length() - 1)).exists()) {
            destPath = PathUtils.getPathOneLevelAbove(destPath) + "/" + new Timestamp(System.currentTimeMillis()).toInstant().getEpochSecond() + "." + fileType
            def rename_cmd = ["mv", "${origDestPath}", "${destPath}"].execute()
            rename_cmd.waitFor()
            if (rename_cmd.exitValue()) {
                log.printErrorLog("Error happen when changing file name ${origDestPath} \n")
                log.printErrorLog(rename_cmd.err.text)
                errorCount++
            }
        }
        switch (fileType) {
            case [config.targz]: // hack gzip
                // Example: '/w/a.tar.gz' with suffix 'gz' becomes '/w/a.tar', the name gunzip will
                // produce.
                String newDestPath = destPath.substring(0, destPath.size() - typeSuffix.length() - 1) // 1 is for '.', for a.tar, after removed 'tar', '.' should also be removed
                def file = new File(newDestPath)
                // When no file with the unpacked name exists, the archive is unpacked in place.
                // gunzip -f replaces the .gz with the tar, and gzip afterwards puts it back under
                // the original name.
                if (!file.exists()) {
                    def ungzip_cmd = [config.gunzip, '-f', "${destPath}"].execute()
                    ungzip_cmd.waitFor()
                    if (ungzip_cmd.exitValue()) {
                        log.printErrorLog("Error happen when gunzip file \n")
                        log.printErrorLog(ungzip_cmd.err.text)
                        errorCount++
                    }
                    errorCount += cleanTar(newDestPath, removeFileSet, fileType)
                    def gzip_cmd = [config.gzip, "${newDestPath}"].execute()
                    gzip_cmd.waitFor()
                    if (gzip_cmd.exitValue()) {
                        log.printErrorLog("Error happen when gzip file \n ")
                        log.printErrorLog(gzip_cmd.err.text)
                        errorCount++
                    }
                } else {
                    // the unpacked tar already exists, work on a renamed copy so it is not overwritten
                    Timestamp time = new Timestamp(System.currentTimeMillis())
                    // Epoch seconds give the temporary base name, so the unpacked copy lands
                    // beside, not on top of, the existing tar.
                    String timestamp = time.toInstant().getEpochSecond().toString()
                    String newFilename = timestamp + "." + config.targz
                    String oldFileName = destPath.split("/").last()
                    // Groovy String minus removes the first occurrence of the file name, leaving
                    // the directory with its trailing slash.
                    String path = destPath - oldFileName
                    String renameDestPath = path + newFilename
                    def rename_cmd = ["mv", "${destPath}", "${renameDestPath}"].execute()
                    rename_cmd.waitFor()
                    if (rename_cmd.exitValue()) {
                        log.printErrorLog("Error happen when changing file name ${destPath} \n")
                        log.printErrorLog(rename_cmd.err.text)
                        errorCount++
                    }

                    // Same suffix stripping as above, applied to the temporary name, giving the
                    // tar that gunzip will create.
                    String tarFileName = renameDestPath.substring(0, renameDestPath.size() - typeSuffix.length() - 1)

                    def ungzip_cmd = [config.gunzip, '-f', "${renameDestPath}"].execute()
                    ungzip_cmd.waitFor()
                    if (ungzip_cmd.exitValue()) {
                        log.printErrorLog("Error happen when gunzip file \n")
                        log.printErrorLog(ungzip_cmd.err.text)
                        errorCount++
                    }
                    errorCount += cleanTar(tarFileName, removeFileSet, fileType)
                    def gzip_cmd = [config.gzip, "${tarFileName}"].execute()
                    gzip_cmd.waitFor()
                    if (gzip_cmd.exitValue()) {
                        log.printErrorLog("Error happen when gzip file \n ")
                        log.printErrorLog(gzip_cmd.err.text)
                        errorCount++
                    }

                    // gzip has recreated the archive at the temporary name, so this mv restores
                    // the original path. The pre-existing tar is never touched.
                    def recovery_cmd = ["mv", "${renameDestPath}", "${destPath}"].execute()
                    recovery_cmd.waitFor()
                    if (recovery_cmd.exitValue()) {
                        log.printErrorLog("Error happen when changing file name ${renameDestPath} \n")
                        log.printErrorLog(recovery_cmd.err.text)
                        errorCount++
                    }
                }

                break
            case [config.tarbz2]:
                // hack bzip2
                def unbzip_cmd = [config.bunzip2, '-f', "${destPath}"].execute()
                unbzip_cmd.waitFor()
                if (unbzip_cmd.exitValue()) {
                    log.printErrorLog("Error happen when unzip bz2 file: \n ")
                    log.printErrorLog(unbzip_cmd.err.text)
                    errorCount++
                }
                String newbz2DestPath = destPath.substring(0, destPath.size() - typeSuffix.length() - 1) // 1 is for '.', for a.tar, after removed 'tar', '.' should also be removed

                errorCount += cleanTar(newbz2DestPath, removeFileSet, fileType)
                def bzip_cmd = [config.bzip2, "${newbz2DestPath}"].execute()
                bzip_cmd.waitFor()
                if (bzip_cmd.exitValue()) {
                    log.printErrorLog("Error happen when zip bz2 file: \n ")
                    log.printErrorLog(bzip_cmd.err.text)
                    errorCount++
                }
                break
            case [config.tarz]:
                // hack compress
                def unZ_cmd = ["compress", '-d', "$destPath"].execute()
                unZ_cmd.waitFor()
                if (unZ_cmd.exitValue()) {
                    log.printErrorLog("Error happen when decompress tar.Z file: \n ")
                    log.printErrorLog(unZ_cmd.err.text)
                    errorCount++
                }
                String newz2DestPath = destPath.substring(0, destPath.size() - typeSuffix.length() - 1) // 1 is for '.', for a.tar, after removed 'tar', '.' should also be removed
                errorCount += cleanTar(newz2DestPath, removeFileSet, fileType)
                def z_cmd = ["compress", '-f', "$newz2DestPath"].execute()
                z_cmd.waitFor()
                if (z_cmd.exitValue()) {
                    log.printErrorLog("Error happen when compress tar.Z file: \n ")
                    log.printErrorLog(z_cmd.err.text)
                    errorCount++
                }
                break
            // Reached only for types that deleteFileFromArchive did not route here. It counts one
            // error.
            default:
                log.printErrorLog("There is an problem, program can not process this file type")
                errorCount++
        }
        if (destPath != origDestPath) {
            def recovery_cmd = ["mv", "${destPath}", "${origDestPath}"].execute()
            recovery_cmd.waitFor()
            if (recovery_cmd.exitValue()) {
                log.printErrorLog("Error happen when changing file name ${destPath} \n")
                log.printErrorLog(recovery_cmd.err.text)
                errorCount++
            }
        }
        return errorCount
    }


    /**
     * Deletes one entry at a time, so each failure is logged and counted separately.
     */
    static int cleanRAR(String destPath, HashSet<String> removeFileSet, String fileType) {
        // rar d /destPath/new.rar /removeFilePath/remove
        Integer errorCount = 0

        int removeNum = removeFileSet.size()
        log.printLog("\n- Deleting ${removeNum} files from $destPath -")
        removeFileSet.each {
            log.printLog(" Deleting $it from $destPath, file type is $fileType")
            // The rar 'd' command removes the named entry from the archive in place.
            def del_cmd = [config.rar, "d", "${destPath}", "${it}"].execute()
            del_cmd.waitFor()
            if (del_cmd.exitValue()) {
                removeUnsuccessfulResult.add(" Error happen when remove file:$it from Archive file $destPath")
                log.printErrorLog(" Error happen when remove file:$it from Archive file $destPath \n ")
                log.printErrorLog(del_cmd.err.text)
                errorCount++
            }
        }
        if (errorCount == 0)
            log.printLog("- Successfully delete $removeNum file from Archive file $destPath -\n")
        else
            log.printErrorLog("- There are $errorCount files failed delete -\n")
        return errorCount
    }

    /**
     * renames the archive to a tar.gz name, cleans it as tar.gz and renames it back
     * **/
    static int cleanTgzHack(String destPath, HashSet<String> removeFileSet, String fileType) {
        int errorCount = 0
        // Takes the text before the last occurrence of fileType, the extension at the end, and
        // appends the tar.gz extension, e.g. '/w/a.tgz' gives '/w/a.' plus config.targz.
        String new_path = destPath.substring(0, destPath.lastIndexOf(fileType)) + config.targz
        int removeNum = removeFileSet.size()
        log.printLog("\n- Deleting ${removeNum} files from $destPath -")
        def rename_cmd = ["mv", "${destPath}", "${new_path}"].execute()
        rename_cmd.waitFor()
        if (rename_cmd.exitValue()) {
            log.printErrorLog(" Error happen when change file name:$destPath ")
            log.printErrorLog(rename_cmd.err.text)
            errorCount++
        }
        // config.targz is passed so that cleanGZip takes its gzip branch instead of its default.
        errorCount += cleanGZip(new_path, removeFileSet, config.targz)

        // Restores the original tgz name whether or not the cleaning succeeded.
        def recoveryname_cmd = ["mv", "${new_path}", "${destPath}"].execute()
        recoveryname_cmd.waitFor()
        if (recoveryname_cmd.exitValue()) {
            log.printErrorLog(" Error happen when change file name to original:$new_path \n ")
            log.printErrorLog(recoveryname_cmd.err.text)
            errorCount++
        }
        return errorCount
    }

    static int clear7Z(String destPath, HashSet<String> removeFileSet, String fileType) {
        Integer errorCount = 0
        int removeNum = removeFileSet.size()
        log.printLog("\n- Deleting ${removeNum} files from $destPath -")
        removeFileSet.each {
            log.printLog(" Deleting $it from $destPath, file type is $fileType")
            // Same per-entry delete as in cleanZipJar's special-character path, run for every
            // entry.
            def res = [config.sevenza, "d", "${destPath}", "${it}"].execute()

            res.waitFor()
            if (res.exitValue()) {
                removeUnsuccessfulResult.add(" Error happen when remove file:$it from 7z file $destPath ")
                log.printErrorLog(" Error happen when remove file:$it from 7z file $destPath \n ")
                log.printErrorLog(res.err.text)
                errorCount++
            }
        }
        if (errorCount == 0)
            log.printLog("- Successfully delete $removeNum file from Archive file $destPath -\n")
        else
            log.printErrorLog("- There are $errorCount files failed delete -\n")
        return errorCount
    }

    static int deleteArchiveFile(String delFilePath) {
        int errorCount = 0

        // rm -f exits 0 even when the file is already gone, so a missing archive does not count as
        // an error.
        def del_cmd = ['rm', '-f', "${delFilePath}"].execute()
        del_cmd.waitFor()
        if (del_cmd.exitValue()) {
            log.printErrorLog("- Error happen when delete archive file: $delFilePath - \n")
            log.printErrorLog(del_cmd.err.text)
            errorCount++
        } else {
            log.printLog("- Successfully delete the whole archive file : $delFilePath -\n")
        }
        return errorCount
    }

    static boolean containsSpecialCharacter(String name) {
        // Plain substring checks, so the first character found returns true at once.
        for (String s in ILLEGAL_CHARS) {
            if (name.contains(s)) {
                return true
            }
        }
        return false
    }
}
