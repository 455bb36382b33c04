/*
 * Models one archive in a tree of archives nested inside each other, recording where it is
 * unpacked, which extracted files to drop, and how many unpack or pack calls failed. addChild
 * links each child to its parent, and a child's workspace paths are built from the parent's
 * targetWorkspace, so the parent's workspace must be set first.
 */
package com.welromex.tpip.cci.bean

import com.welromex.tpip.cci.util.CompressArchiveFile
import com.welromex.tpip.cci.util.ExtractArchiveFile
import com.welromex.tpip.cci.util.PathUtils

import java.sql.Timestamp

/**
 * Node in a tree of nested archives
 */
class NestArchiveNode {

    String path
    String ext
    String targetWorkspace
    boolean decompressed = false
    int level
    HashSet<String> fileToRemoveSet = new HashSet()
    ArrayList<NestArchiveNode> children = new ArrayList()
    NestArchiveNode parent
    String stamp
    int errorCount = 0

    NestArchiveNode(String nodePath, int nodeLevel) {
        path = PathUtils.replaceBackSlash(nodePath)
        ext = PathUtils.getFileExtension(path)
        level = nodeLevel

        // stamp is the current epoch second followed by the nesting level
        Timestamp time = new Timestamp(System.currentTimeMillis())
        // Plain string concatenation, so epoch second 100 at level 2 gives stamp "1002".
        stamp = time.toInstant().getEpochSecond().toString() + level
    }

    void addChild(NestArchiveNode child) {
        child.parent = this
        children.add(child)
    }

    void addFileToSet(String filePath) {
        // Groovy's String minus removes the first occurrence of the archive's extension-less path
        // plus slash, leaving the file path relative to the unpack directory.
        String relPath = filePath - (PathUtils.getPathWithoutExtension(path) + "/")
        fileToRemoveSet.add(PathUtils.replaceBackSlash(relPath))
    }

    void decompress(String fileType, String filePath, String filePathWithoutExt) {
        boolean error = ExtractArchiveFile.unpack(fileType, filePath, filePathWithoutExt)
        if (error) {
            errorCount++
        }
        // Set even when unpack reports an error.
        decompressed = true
    }

    void compress(String fileType, String filePath, String filePathWithoutExt) {
        boolean error = CompressArchiveFile.pack(fileType, filePath, filePathWithoutExt)
        if (error) {
            errorCount++
        }
    }

    boolean isRoot() {
        return parent == null
    }

    void setWorkSpace() {
        if (isRoot()) {
            targetWorkspace = PathUtils.toWSPath(path, stamp)
        }
        else {
            // Relative location inside the parent's unpack directory, turned into a stamped
            // workspace segment under the parent's workspace.
            String relPath = path - PathUtils.getPathWithoutExtension(parent.path)
            String relWS = PathUtils.toWSPath(relPath, stamp)
            targetWorkspace = parent.targetWorkspace + relWS
        }
    }

    String getCurrentWorkspace() {
        if (isRoot()) {
            return path
        } else {
            if (targetWorkspace == null) {
                setWorkSpace()
            }

            String relPath = path - PathUtils.getPathWithoutExtension(parent.path)
            // Returns the parent's workspace plus the unstamped relative path, not this node's
            // targetWorkspace.
            return parent.targetWorkspace + relPath
        }
    }

}
