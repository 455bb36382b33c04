/*
 * Echoes each message to standard output while appending it to one of two in-memory buffers, a
 * general log and an error log. As a Groovy singleton, every caller shares the same buffers
 * through Log.instance, so they grow for the whole run. The write methods dump the full buffers to
 * files in the working directory, so they are meant to be called after logging. The Excel, tree
 * and summary helpers all print through printLog or printErrorLog.
 */
package com.welromex.tpip.cci.util

import com.welromex.tpip.cci.bean.NestArchiveNode

import java.nio.file.Files

/**
 *
 * General-purpose logger class for the project.
 * Results are printed to the standard output and text is simultaneously
 * accumulated so it can be written out to log files.
 *
 */
@Singleton
class Log {

    /**
     * Gains one line per printLog call and is never cleared, so each write holds everything logged
     * so far.
     */
    String logFileContent = ""
    String errorLogFileContent = ""

    void printLog(String message) {
        println message
        logFileContent += (message + "\n")
    }

    void printErrorLog(String message) {
        println message
        errorLogFileContent += (message + "\n")
    }

    /**
     * Replaces log.txt with the whole buffer; a failed delete is only reported, and writing still
     * goes ahead.
     */
    void writeToLogFile() {
        def filename = "log.txt"
        File logFile = new File(filename)
        try {
            Files.deleteIfExists(logFile.toPath())
        } catch (e) {
            println("error saving logs to a file")
        }
        logFile.newWriter().withWriter { w ->
            w << logFileContent
        }
    }

    void writeToErrLogFile() {
        def errorFilename = "errLog.txt"
        File errorLogFile = new File(errorFilename)
        try {
            Files.deleteIfExists(errorLogFile.toPath())
        } catch (e) {
            println("error saving error logs to a file")
        }
        errorLogFile.newWriter().withWriter { w ->
            w << errorLogFileContent
        }
    }

    void printParsedExcelInfo(HashMap<String,Set<String>> excelMap) {
        printLog("\n---- Parsed Excel Content ----")
        // A 200-character key, for example, prints as "..." followed by its characters 50 to 199.
        excelMap.keySet().each {
            // long keys are shortened to their last 150 characters
            String colA = it.size() > 150 ? "..." + it[-150 .. -1] : it
            printLog(colA)
            excelMap.get(it).each { archive ->
                String colB = "   -> " + archive
                printLog(colB)
            }
            // Keeps keys that have no archives visible in the output.
            if(excelMap.get(it).size() == 0) {
                printLog("   (empty archive cell)")
            }
        }
        printLog("---- End Excel Content ----\n")
    }

    void printTree(NestArchiveNode root) {
        printLog("---- Node on Path: $root.path ----")
        printTreeRecurse(root, 0)
        printLog("---- End Node ---")
    }

    /**
     * Walks depth-first, each node before its children; level counts depth from the starting node
     * and only sets the number of " - " prefixes, separate from getLevel().
     */
    void printTreeRecurse(NestArchiveNode node, int level) {
        printLog("${" - " * level}(${node.getLevel()}) ${node.path} (Removal set: $node.fileToRemoveSet)")
        node.children.each {
            printTreeRecurse(it, level + 1)
        }
    }

    void printCleanResult(
        int nonArchiveFilesToBeRemoved, int archiveFilesToBeRemoved, int totalFilesCopied,
        int totalErrors, int excelErrors, boolean excelPrecondPassed)
    {
        printLog("==== Clean up summary ====")
        printLog("NonArchive Files To Be Removed: $nonArchiveFilesToBeRemoved")
        printLog("Archive Files To BeRemoved: $archiveFilesToBeRemoved")
        printLog("Total Files Copied to destination: $totalFilesCopied")
        // From here lines go to the error buffer, so only errLog.txt receives these counts.
        printErrorLog("\n ==== Errors ====")
        printErrorLog("File existence test: ${excelPrecondPassed? "passed" : "failed"}")
        printErrorLog("Total errors parsing excel: $excelErrors")
        printErrorLog("Total errors during clean up: $totalErrors")
    }
}
