/*
 * The two kinds of FileEntity node: a file or a directory.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.zip.dto;

public enum FileType {
    FILE,
    DIRECTORY
}
