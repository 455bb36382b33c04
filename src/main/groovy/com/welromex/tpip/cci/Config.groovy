/*
 * Holds the archive file extensions and the names of the archive formats and compression tools as
 * plain, mutable properties with defaults.
 */
package com.welromex.tpip.cci

class Config {
    /**
     * Compound extensions come before the shorter ones they end with, e.g. ".tar.gz" precedes
     * ".tar".
     */
    String[] extList    = [".tar.gz",".tgz",".tar.bz2",".tar.Z",".tar",".zip",".war",".7z",".rar",".jar"]
    String zip          = "zip"
    String jar          = "jar"
    String war          = "war"
    String tar          = "tar"
    String rar          = "rar"
    String sevenz       = "7z"
    String targz        = "tar.gz"
    String tarbz2       = "tar.bz2"
    String tarz         = "tar.Z"
    String tgz          = "tgz"
    String sevenza      = "7za"
    String gunzip       = "gunzip"
    String gzip         = "gzip"
    String bunzip2      = "bunzip2"
    String bzip2        = "bzip2"

}
