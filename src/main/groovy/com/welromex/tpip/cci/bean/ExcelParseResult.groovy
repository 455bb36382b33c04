/*
 * Holds the removal map built from the Excel rows: each key is a listed path under the project
 * root, and its set holds the entries to remove inside that archive. A key with an empty set
 * stands for the whole file or folder.
 */
package com.welromex.tpip.cci.bean

import com.welromex.tpip.cci.util.PathUtils

class ExcelParseResult {

    HashMap<String, HashSet<String>> removalMap = new HashMap()

    /**
     * @param base listed path
     * @param archiveValue entry inside the archive, or blank for the whole file
     * @return the set of entries now kept for the path
     */
    HashSet<String> updateRemovalMap(String base, String archiveValue) {
        HashSet<String> entries = removalMap.get(base)
        if (entries == null) {
            entries = new HashSet()
            removalMap.put(base, entries)
        }
        if (archiveValue.trim()) {
            entries.add(PathUtils.replaceBackSlash(archiveValue))
        }
        return entries
    }

}
