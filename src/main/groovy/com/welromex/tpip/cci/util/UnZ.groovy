/*
 * Ant task that decompresses a Unix compress (.Z) file, in the same way as Ant's bunzip2 task: with
 * no dest, x.tar.Z is written beside itself as x.tar. ExtractArchiveFile registers it on its
 * AntBuilder under the name UnZ.
 */
package com.welromex.tpip.cci.util

import org.apache.commons.compress.compressors.z.ZCompressorInputStream
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.taskdefs.Unpack

class UnZ extends Unpack {

    protected String getDefaultExtension() {
        return ".Z"
    }

    protected void extract() {
        log("Expanding ${srcResource.name} to ${dest.absolutePath}")
        try {
            new ZCompressorInputStream(new BufferedInputStream(srcResource.inputStream)).withStream { zIn ->
                dest.withOutputStream { out -> out << zIn }
            }
        } catch (IOException e) {
            throw new BuildException("Problem expanding Z: ${e.message}", e, getLocation())
        }
    }

}
