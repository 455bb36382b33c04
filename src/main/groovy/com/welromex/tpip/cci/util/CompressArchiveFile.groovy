/*
 * Packs a directory into an archive of the requested format, then deletes source material, and
 * returns a boolean that callers read as an error flag where true means failure. The single static
 * pack method switches on the file type against format names from a shared Config. Zip, jar, war
 * and tar archives are built with a shared AntBuilder, while rar and 7z archives are built by
 * running external programs. Compound formats (tar.bz2, tar.gz, tar.Z, tgz) first call pack
 * recursively to build an intermediate tar, then compress that tar. After a successful step, the
 * directory returned by PathUtils.getPathOneLevelAbove for the source path is deleted with
 * failonerror off.
 */
package com.welromex.tpip.cci.util

import com.welromex.tpip.cci.Config
import org.apache.tools.ant.BuildException

class CompressArchiveFile {
    /**
     * One builder serves every call, including the recursive tar calls, and the zip, tar, gzip,
     * bzip2 and delete calls inside the with blocks resolve against it.
     */
    final static ant = new AntBuilder()
    /**
     * Supplies the names matched by the switch; config.rar is both a matched type and the command
     * that is run.
     */
    static Config config = new Config()

    /**
     * filePath is the archive to write and filePathWithoutExt is the directory whose contents are
     * packed. isGZip only suppresses the delete after tar, so compound formats keep the source
     * until their own compression step deletes it.
     */
    static boolean pack(String fileType, String filePath, String filePathWithoutExt, boolean isGZip = false) {
        Log log = Log.getInstance()

        // Groovy's switch uses isCase, so a list case matches when it contains fileType and a
        // single value matches by equality. One-element lists such as [config.tarbz2] therefore
        // behave like plain values.
        switch(fileType) {
            case [config.zip, config.jar, config.war]:
                return ant.with {
                    // Zip the dir to file
                    try{
                        // Ant's zip packs the contents of basedir rather than the directory
                        // itself, and jar and war go through this same plain zip task.
                        zip(destfile: filePath, basedir: filePathWithoutExt)
                        // Delete the dir after zip up
                        delete(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt), failonerror:false)
                    }
                    catch (BuildException e){
                        log.printLog("Failed to zip or delete $filePath")
                        log.printLog(e.getMessage())
                        return true
                    }
                    return false
                }
            case config.tar:
                return ant.with {
                    try{
                        // With longfile 'gnu', Ant stores entry names longer than the classic tar
                        // limit using GNU extensions.
                        tar(basedir: filePathWithoutExt,  destfile: filePath, longfile:'gnu')
                        // The recursive calls from the compound formats pass true here because
                        // their compression step performs this delete afterwards.
                        if(!isGZip){
                            // Delete the dir after zip up
                            delete(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt), failonerror:false)
                        }
                    }
                    catch (BuildException e){
                        log.printLog("Failed to tar or delete $filePath")
                        log.printLog(e.getMessage())
                        return true
                    }
                    return false
                }
            case config.rar:
                // Runs the external rar executable
                def rar_cmd = [config.rar, 'a', "$filePath", "$filePathWithoutExt"].execute()
                // Blocks until rar ends, so exitValue can be read without an
                // IllegalThreadStateException, and reads its output meanwhile so a full pipe
                // does not block the tool.
                def rar_out = new StringBuffer()
                rar_cmd.waitForProcessOutput(rar_out, new StringBuffer())
                // Any nonzero exit code is truthy in Groovy and is treated as failure, while zero
                // continues to the delete.
                if (rar_cmd.exitValue()) {
                    log.printLog("Error happen when rar folder $filePathWithoutExt")
                    // This is the process's standard output, not its error stream.
                    log.printLog(rar_out.toString())
                    return true
                }else {
                    try{
                        // With failonerror false, Ant keeps going when the directory cannot be
                        // removed, so this catch only sees other build errors.
                        ant.delete(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt), failonerror:false)
                    }
                    catch (BuildException e){
                        log.printLog("Failed to delete $filePathWithoutExt")
                        log.printLog(e.getMessage())
                        return true
                    }
                }
                break
            case config.sevenz:
                def sevenz_cmd = [config.sevenza, 'a', "$filePath", "$filePathWithoutExt/*", '-aoa'].execute()
                def sevenz_out = new StringBuffer()
                sevenz_cmd.waitForProcessOutput(sevenz_out, new StringBuffer())
                if (sevenz_cmd.exitValue()) {
                    log.printLog("Error happen when 7z folder $filePathWithoutExt")
                    log.printLog(sevenz_out.toString())
                    return true
                    }
                else {
                    try {
                        ant.delete(dir: PathUtils.getPathOneLevelAbove(filePathWithoutExt), failonerror: false)
                    }
                    catch (BuildException e){
                        log.printLog("Failed to delete $filePathWithoutExt")
                        log.printLog(e.getMessage())
                        return true
                    }
                }
                break
            case [config.tarbz2]:
                return ant.with {
                    // The tar filePath will be .../name.tar, according to filePathWithoutExt (.../name)
                    String tarFilePath = filePathWithoutExt + '.' + config.tar
                    // For example, with filePath /w/out/name.tar.bz2 and filePathWithoutExt
                    // /w/out/name, the tar case builds /w/out/name.tar and keeps the directory
                    // because isGZip is true.
                    boolean err = pack(config.tar, tarFilePath, filePathWithoutExt, true)
                    if(err){
                        log.printLog("Failed to pack temporary tar file when pack tar.bz2")
                        return true
                    }
                    // Bzip2 the tar to tar.bz2
                    try{
                        // Ant's bzip2 takes a single file, which is why the tar had to be built
                        // first.
                        bzip2(src:tarFilePath, destfile: filePath)
                        // Delete the dir after zip up
                        delete(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt), failonerror:false)
                    }
                    catch (BuildException e){
                        log.printLog("Failed to bzip2 or delete $tarFilePath")
                        log.printLog(e.getMessage())
                        return true
                    }
                    return false
                }
            case [config.targz]:
                return ant.with {
                    // The tar filePath will be .../name.tar, according to filePathWithoutExt (.../name)
                    String tarFilePath = filePathWithoutExt + '.' + config.tar
                    boolean err = pack(config.tar, tarFilePath, filePathWithoutExt, true)
                    if(err){
                        log.printLog("Failed to pack temporary tar file when pack tar.gz")
                        return true
                    }
                    // Gzip the tar to tar.gz
                    try{
                        // The gzip step writes filePath from the intermediate tar, and the tgz
                        // case below repeats these same tasks.
                        gzip(src:tarFilePath, destfile: filePath)
                        // Delete the dir after zip up
                        delete(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt), failonerror:false)
                    }
                    catch (BuildException e){
                        log.printLog("Failed to gzip or delete $tarFilePath")
                        log.printLog(e.getMessage())
                        return true
                    }
                    return false
                }
            case [config.tarz]:
                return ant.with {
                    // The tar filePath will be .../name.tar, according to filePathWithoutExt (.../name)
                    String tarFilePath = filePathWithoutExt + '.' + config.tar
                    boolean err = pack(config.tar, tarFilePath, filePathWithoutExt, true)
                    if(err){
                        log.printLog("Failed to pack temporary tar file when pack tar.Z")
                        return true
                    }
                    try{
                        // Compress .tar to tar.Z
                        def compressZ_cmd = ['compress', '-f', "$tarFilePath"].execute()
                        // compress -f replaces the tar with a file named after it plus .Z, which
                        // is then moved to filePath.
                        compressZ_cmd.waitFor()
                        if (compressZ_cmd.exitValue()) {
                            log.printLog('Error happen when unzip file:')
                            // Unlike the rar and 7z cases, this reads the error stream.
                            log.printLog(compressZ_cmd.err.text)
                            return true
                        }
                        move(file: "${tarFilePath}.Z", tofile: filePath)
                        // Delete the dir after zip up
                        delete(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt), failonerror:false)
                    }
                    catch (BuildException e){
                        log.printLog("Failed to delete $filePathWithoutExt")
                        log.printLog(e.getMessage())
                        return true
                    }
                    return false
                }
            case config.tgz:
                // The tar filePath will be .../name.tar, according to filePathWithoutExt (.../name)
                String tarFilePath = filePathWithoutExt + '.' + config.tar
                // The tgz tar step runs outside any closure, so a failure here returns true from
                // pack itself.
                boolean err = pack(config.tar, tarFilePath, filePathWithoutExt, true)
                if(err){
                    log.printLog("Failed to pack temporary tar file when pack tgz")
                    return true
                }
                try{
                    // The try wraps the whole with block, so a BuildException from gzip or delete
                    // reaches the catch below and pack returns true.
                    ant.with {
                        // Gzip the tar to tar.gz
                        gzip(src:tarFilePath, destfile: filePath)
                        // Delete the dir after zip up
                        delete(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt), failonerror:false)
                    }
                }
                catch (BuildException e){
                    log.printLog("Failed to gzip or delete $tarFilePath")
                    log.printLog(e.getMessage())
                    return true
                }
                break
            default:
                // Unmatched types are logged and reported as errors without touching any files.
                log.printLog("Compress found this file type $fileType does not support yet, please report to development team")
                return true
        }
        // This is reached after every case that ends in break.
        return false
    }
}
