/*
 * Runs the whole clean-up for the options given on the command line. clean parses the Excel sheet
 * into a removal map, checks that every listed item lies on disk, copies each item that will change
 * to the destination directory, removes whole files, folders and archives, then builds a tree of
 * nested archives for the entries inside them and hands it to ArchiveFileCleaner. The summary and
 * both log files are written last, whether or not the existence test passed.
 */
package com.welromex.tpip.cci

import com.welromex.tpip.cci.bean.ExcelFileInfo
import com.welromex.tpip.cci.bean.NestArchiveNode
import com.welromex.tpip.cci.util.Log
import com.welromex.tpip.cci.util.PathUtils
import org.apache.tools.ant.BuildException

class Cleaner {
    static final def ant = new AntBuilder()
    Log log = Log.getInstance()

    String excelFile
    String sheetName
    String columnName
    String projectRoot
    String destDir
    String archiveColumn

    int nonArchiveFilesToBeRemoved = 0
    int archiveFilesToBeRemoved = 0
    int totalFilesCopied = 0
    int totalErrors = 0

    Cleaner(String excelFile, String sheetName, String columnName, String projectRoot, String destDir, String archiveColumn) {
        this.excelFile = excelFile
        this.sheetName = sheetName
        this.columnName = columnName
        this.projectRoot = PathUtils.replaceBackSlash(projectRoot)
        this.destDir = destDir
        this.archiveColumn = archiveColumn
    }

    void clean() {
        GroovyExcelParser parser = new GroovyExcelParser()
        ExcelFileInfo info = new ExcelFileInfo(filePath: excelFile, sheetName: sheetName, projRoot: projectRoot,
                sheetColumn: columnName, archiveColumn: archiveColumn)
        HashMap<String, HashSet<String>> removalMap = parser.parseFile(info).removalMap
        parser.cleanUpParseResKeys(removalMap)
        log.printParsedExcelInfo(removalMap)

        // The part of a key that lies on disk is its outermost archive, or the key itself.
        TreeSet<String> onDisk = removalMap.keySet().collect { PathUtils.getPathHead(it, true) ?: it } as TreeSet
        boolean precondPassed = fileExistenceTest(onDisk)
        if (precondPassed) {
            onDisk.each { copyToDest(it) }

            TreeMap<String, NestArchiveNode> tree = new TreeMap()
            removalMap.each { key, entries ->
                if (entries.size() > 0) {
                    entries.each { addToTree(tree, key + "/" + it) }
                } else if (PathUtils.isPathNested(key)) {
                    addToTree(tree, key)
                } else {
                    removeWholeItem(key)
                }
            }
            tree.values().each { log.printTree(it) }
            ArchiveFileCleaner.process(tree)
            tree.values().each { totalErrors += countNodeErrors(it) }
        }

        log.printCleanResult(nonArchiveFilesToBeRemoved, archiveFilesToBeRemoved, totalFilesCopied,
                totalErrors, parser.errorCount, precondPassed)
        log.writeToLogFile()
        log.writeToErrLogFile()
    }

    boolean fileExistenceTest(Set<String> paths) {
        log.printLog("File existence test...")
        def missing = paths.findAll { !new File(it).exists() }
        missing.each { log.printErrorLog("File does not exist: $it") }
        return missing.isEmpty()
    }

    /**
     * Copies a file or a whole folder to destDir under its path relative to the project root.
     */
    void copyToDest(String path) {
        String target = destDir + "/" + (path - (projectRoot + "/"))
        try {
            if (new File(path).isDirectory()) {
                ant.copy(todir: target) { fileset(dir: path) }
            } else {
                ant.copy(file: path, tofile: target)
            }
            totalFilesCopied++
        } catch (BuildException e) {
            log.printErrorLog("Failed to copy $path to $target")
            log.printErrorLog(e.getMessage())
            totalErrors++
        }
    }

    /**
     * Removes a plain file or folder, or a whole archive through ArchiveFileCleaner.
     */
    void removeWholeItem(String path) {
        String ext = PathUtils.getFileExtension(path)
        if (ext) {
            archiveFilesToBeRemoved++
            totalErrors += ArchiveFileCleaner.deleteFileFromArchive(path, new HashSet<String>(), ext)
            return
        }
        nonArchiveFilesToBeRemoved++
        File file = new File(path)
        if (file.isDirectory() ? file.deleteDir() : file.delete()) {
            log.printLog("- Successfully delete $path -")
        } else {
            log.printErrorLog("- Error happen when delete $path -")
            totalErrors++
        }
    }

    /**
     * Walks a path that runs through archives down to its innermost archive, creating the nodes on
     * the way, and adds the rest of the path to that archive's removal set.
     */
    void addToTree(TreeMap<String, NestArchiveNode> tree, String path) {
        String head = PathUtils.getPathHead(path, true)
        NestArchiveNode node = tree.get(head)
        if (node == null) {
            node = new NestArchiveNode(head, 0)
            node.setWorkSpace()
            tree.put(head, node)
        }
        String rest = PathUtils.flattenFirstExtension(path)
        while (PathUtils.isPathNested(rest)) {
            String childPath = PathUtils.getPathHead(rest, true)
            NestArchiveNode child = node.children.find { it.path == childPath }
            if (child == null) {
                child = new NestArchiveNode(childPath, node.level + 1)
                node.addChild(child)
                child.setWorkSpace()
            }
            node = child
            rest = PathUtils.flattenFirstExtension(rest)
        }
        node.addFileToSet(rest)
    }

    int countNodeErrors(NestArchiveNode node) {
        return node.errorCount + node.children.sum(0) { countNodeErrors(it) }
    }

}
