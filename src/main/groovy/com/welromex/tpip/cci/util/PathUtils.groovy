/*
 * Path helpers that find archive extensions in slash-separated paths and split, trim or rewrite
 * those paths around them. Every extension lookup goes through retrieveArchiveExtInOrder, which
 * takes at most one configured extension per path segment. The head, tail, flatten and nesting
 * helpers build on its first or last result. The extension list is read from a Config built once
 * when the class loads.
 */
package com.welromex.tpip.cci.util

import com.welromex.tpip.cci.Config

import java.util.regex.Pattern

class PathUtils {
    static Config config = new Config()
    /**
     * Order matters: when a segment contains several entries, the one listed earliest here wins.
     */
    final static extList = config.extList

    /**
     * Retrieve archive extension in the order they appear in the path
     * For each segment of the path, the first entry of the configured
     * extension list that the segment contains is returned
     *
     * @param path input path
     * @return an array of extensions
     */
    public static String[] retrieveArchiveExtInOrder(String path) {
        def items = path.split("/")
        def res = []
        for (String item : items) {
            // Example with list [".zip", ".tar"]: segment "b.tar.zip" yields ".zip", even though
            // ".tar" comes first in the segment.
            def match = extList.findAll { item.contains(it) }
            if (match.size() > 0) {
                res.add(match.first())
            }
        }
        return res
    }

    public static String replaceBackSlash(String path) {
        return path.replaceAll(/(\\)/, "/")
    }

    public static String getFirstArchiveExtension(String path) {
        def exts = retrieveArchiveExtInOrder(path)
        return exts.size() == 0 ? "" : exts.first()
    }

    public static String getLastArchiveExtension(String path) {
        def exts = retrieveArchiveExtInOrder(path)
        return exts.size() == 0 ? "" : exts.last()
    }

    /**
     * Retrieve the first sub-path up to the first extension
     *
     * @param path path to be analysed
     * @param withExt whether the first extension is kept at the end of the sub-path
     * @return the first sub-path, or an empty string if the path has no archive extension
     *
     * @sa PathUtils#getFirstArchiveExtension()
     * @sa PathUtils#getPathTail()
     */
    public static String getPathHead(String path, boolean withExt) {
        def firstExt = getFirstArchiveExtension(path)
        if (firstExt == "")
            return ""

        // the extension is a literal, not a regular expression
        def quotedExt = Pattern.quote(firstExt)
        // Example "a/b.zip/c.tar/d" with first extension ".zip" gives "a/b.zip" with the
        // extension, or "a/b" without it.
        return withExt ? path.split(quotedExt, 2).first() + firstExt : path.split(quotedExt).first()
    }

    /**
     * Retrieve the last sub-path after the last extension followed by a slash
     * If there is no such sub-path, the whole path is returned
     *
     * @param path path to be analysed
     * @return the last sub-path
     *
     * @sa PathUtils#getLastArchiveExtension(String path)
     * @sa PathUtils#getPathHead(String path, boolean withExt)
     */
    public static String getPathTail(String path) {
        def lastExt = getLastArchiveExtension(path)
        if (lastExt == "")
            return path
        // Example "a/b.zip/c.tar/d" gives "d". If the path ends with the extension, there is no
        // "ext/" to split on, so the whole path comes back. The limit -1 splits at every "ext/"
        // and keeps a trailing empty part, so the tail follows the last one.
        def tail = path.split(Pattern.quote(lastExt + "/"), -1).last()
        // A path ending in "ext/" leaves an empty tail, which falls back to the full path.
        return tail == "" ? path: tail
    }

    /**
     * Flatten the first extension by removing its first occurrence
     * from the path
     *
     * @sa PathUtils#getFirstArchiveExtension(String path)
     */
    public static String flattenFirstExtension(String path) {
        def firstExt = getFirstArchiveExtension(path)
        // Groovy string minus removes only the first occurrence; with no extension it removes ""
        // and returns the path unchanged.
        return path - (firstExt)
    }

    /**
     * Whether the path leads inside an archive
     *
     * @param path
     * @return true if the path has more than one archive extension,
     * or a single one that is not at the end of the path
     */
    public static boolean isPathNested(String path) {
        def extensions = retrieveArchiveExtInOrder(path)

        if (extensions.size() > 1) {
            return true
        } else if (extensions.size() == 1) {
            // "x.zip" is an archive itself, but "x.zip/y" points inside it.
            return !path.endsWith(extensions[0])
        }

        return false
    }

    /**
     * Get extension
     * @param path
     * @return the name of the extension, not including the dot
     */
    public static String getFileExtension(String path) {
        def items = retrieveArchiveExtInOrder(path)
        if (items.size() == 0) {
            return ""
        }
        if (!path.endsWith(items.last())) {
            return ""
        }
        // Drops the first character, assuming configured extensions start with a dot: ".zip"
        // becomes "zip".
        return items.last().substring(1)
    }

    public static String getPathWithoutExtension(String path) {
        def items = retrieveArchiveExtInOrder(path)
        if (items.size() == 0) {
            return path
        }
        String last = items.last()
        // Removes the last occurrence, which belongs to the last archive in the path.
        int idx = path.lastIndexOf(last)
        return path.substring(0, idx) + path.substring(idx + last.length())
    }

    /**
     * Convert the path into a workspace path: the stamp is inserted before the
     * last segment, and the last segment loses everything from its first dot
     * @param path unresolved path
     * @param stamp stamp of the workspace
     * @return the workspace path
     */
    public static String toWSPath(String path, String stamp) {
        def lastItem = path.split("/").last()
        // Example "a/b/c.tar.gz" with stamp "s" gives "a/b/s/c".
        return path - lastItem + "${stamp}/" + lastItem.split("\\.").first()
    }

    public static String getPathOneLevelAbove(String path) {
        // Drops the last segment: "a/b/c" gives "a/b", and a path without a slash comes back
        // unchanged.
        return path.replaceFirst('/[^/]*$', '')
    }
}
