/*
 * Extracts an archive into a target directory and then removes the source archive, choosing the
 * method from the given file type. Zip-family and tar files go through Ant tasks. Compressed tars
 * are first decompressed to a plain tar, which is then passed back into unpack, so one call can
 * recurse. Rar and 7z use external command-line tools whose exit codes are checked. A single
 * static AntBuilder and Config are shared by every call.
 */
package com.welromex.tpip.cci.util

import com.welromex.tpip.cci.Config
import org.apache.tools.ant.BuildException

/**
* unpack archive files
*/
class ExtractArchiveFile
{
    // One builder is reused across calls; ant.with runs each task closure against it.
    static final def ant = new AntBuilder()
    static {
        ant.taskdef(name: 'UnZ', classname: UnZ.name)
    }
    // Supplies the type strings that fileType is matched against in the switch.
    static Config config  = new Config()

    // fileType selects the branch, filePath is the archive to read, and filePathWithoutExt is the
    // extraction target or the base name for intermediate files.
    static boolean unpack(String fileType,String filePath,String filePathWithoutExt)
    {
        Log log = Log.getInstance()
        switch(fileType)
        {
            // A list case matches when fileType equals any of its entries.
            case [config.zip,config.jar,config.war]:
                return ant.with {
                    try{
                        unzip(src:filePath,dest:filePathWithoutExt)
                        delete(file:filePath)
                    }catch (BuildException e){
                        log.printLog("Failed to unzip or delete ${filePath}")
                        log.printLog(e.getMessage())
                        return true
                    }
                    return false
                }
            case [config.tar]:
                return ant.with {
                    try{
                        untar(src:filePath,dest:filePathWithoutExt)
                        delete(file:filePath)
                    }catch (BuildException e){
                        log.printLog("Failed to untar or delete ${filePath}")
                        log.printLog(e.getMessage())
                        return true
                    }
                    return false
                }
            case config.tgz:
                // Builds the new name by cutting at the first fileType extension and adding the
                // targz extension, so for type tgz, /d/x.tgz becomes /d/x plus that extension.
                String tarFilePath = filePath.split("\\.${fileType}").first() + "." + config.targz
                def rename_cmd = ["mv","${filePath}","${tarFilePath}"].execute()
                log.printLog(tarFilePath)
                // Waiting first is required, because exitValue throws if the process is still
                // running.
                rename_cmd.waitFor()
                // Any nonzero exit code is truthy, so it counts as a failure.
                if(rename_cmd.exitValue())
                {
                    log.printLog("Error happen when change file name:${filePath} ")
                    log.printLog(rename_cmd.text)
                    return true
                }
                // Re-enters unpack as a tar.gz with the renamed path.
                return unpack(config.targz,tarFilePath,filePathWithoutExt)
            case config.rar:
                // The x mode of unrar keeps stored directory paths, and the trailing separator
                // marks the target as the destination folder rather than a file mask.
                def unrar_cmd = ["unrar","x","${filePath}","${filePathWithoutExt}/"].execute()
                // Reading the output while waiting keeps a full pipe from blocking the tool.
                def unrar_out = new StringBuffer()
                unrar_cmd.waitForProcessOutput(unrar_out, new StringBuffer())
                if(unrar_cmd.exitValue())
                {
                    log.printLog("Error happen when decompress rar  file:${filePath}")
                    log.printLog(unrar_out.toString())
                    return true
                }

                // The archive is removed only after extraction has succeeded.
                def rmrar_cmd = ["rm","${filePath}"].execute()
                rmrar_cmd.waitFor()
                if(rmrar_cmd.exitValue())
                {
                    log.printLog("Error happen when remove rar file:${filePath}")
                    log.printLog(rmrar_cmd.text)
                    return true
                }
                break
            case config.sevenz:
                // The x mode keeps stored paths, and -o must be directly joined to the output
                // directory with no space.
                def un7z_cmd = [config.sevenza,"x","${filePath}","-o${filePathWithoutExt}"].execute()
                def un7z_out = new StringBuffer()
                un7z_cmd.waitForProcessOutput(un7z_out, new StringBuffer())
                if(un7z_cmd.exitValue())
                {
                    log.printLog("Error happen when decompress 7z file:${filePath}")
                    log.printLog(un7z_out.toString())
                    return true
                }
                def rm7z_cmd = ["rm","${filePath}"].execute()
                rm7z_cmd.waitFor()
                if(rm7z_cmd.exitValue())
                {
                    log.printLog("Error happen when remove 7z file:${filePath}")
                    log.printLog(rm7z_cmd.text)
                    return true
                }
                break

            case [config.targz]:
                return ant.with {
                    try{
                        // Creates the parent of the target so gunzip has a directory to write the
                        // .tar into.
                        mkdir(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt))
                        gunzip(src:filePath,dest: "${filePathWithoutExt}.tar")
                        delete(file:filePath,verbose:true)
                    }catch (BuildException e){
                        log.printLog("Failed to gunzip or delete ${filePath} to ${filePathWithoutExt}.tar")
                        log.printLog(e.getMessage())
                        return true
                    }
                    String tarFilePath         = filePathWithoutExt + "." + config.tar
                    // Recovers the target by cutting at .tar, so /d/x gives /d/x.tar and then /d/x
                    // again.
                    String fileWithoutExt = tarFilePath.split('\\.tar').first()
                    return unpack(config.tar,tarFilePath,fileWithoutExt)
                }
            case config.tarbz2:
                return ant.with {
                    try{
                        // Decompresses to filePathWithoutExt plus the tar extension, where the tar
                        // step below reads it, as the gunzip case does.
                        mkdir(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt))
                        bunzip2(src:filePath, dest:"${filePathWithoutExt}.tar")
                        delete(file:filePath)
                    }catch (BuildException e ){
                        log.printLog("Failed to bunzip2 or delete ${filePath}")
                        log.printLog(e.getMessage())
                        return true
                    }
                    String tarFilePath         = filePathWithoutExt + "." + config.tar
                    String fileWithoutExt      = tarFilePath.split('\\.tar').first()
                    return unpack(config.tar,tarFilePath,fileWithoutExt)
                }

            case config.tarz:
                return ant.with {
                    try{
                        // Decompresses to filePathWithoutExt plus the tar extension, where the tar
                        // step below reads it, as the gunzip case does.
                        mkdir(dir:PathUtils.getPathOneLevelAbove(filePathWithoutExt))
                        UnZ(src:filePath, dest:"${filePathWithoutExt}.tar")
                        delete(file:filePath)
                    }catch (BuildException e ){
                        log.printLog("Failed to UnZ or delete ${filePath}")
                        log.printLog(e.getMessage())
                        return true
                    }
                    String tarFilePath         = filePathWithoutExt + "." + config.tar
                    String fileWithoutExt      = tarFilePath.split('\\.tar').first()
                    return unpack(config.tar,tarFilePath,fileWithoutExt)
                }
            default:
                // Unknown types are only logged, and the file is left untouched.
                log.printLog("Extract archive call found this file type ${fileType} does not support yet, please report to development team ")
                return true

        }
        // False means success; every branch returns true on failure.
        return false
    }
}
