/*
 * Builds a tree of unzipped entries: a directory node collects children through addChild, while a
 * file node gets its bytes and MIME type through setters after construction.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.zip.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or a directory of an unzipped archive. A file holds its bytes and MIME type; a directory
 * holds its children.
 */
public class FileEntity {

    private final FileType type;
    private final String name;
    private String mimeType;
    /**
     * Null until set, and toString then reports 0 bytes; the array is stored and returned by
     * reference.
     */
    private byte[] content;
    /**
     * Created empty for every node, so getChildren never returns null; it hands out this live
     * list.
     */
    private final List<FileEntity> children = new ArrayList<>();

    public FileEntity(FileType type, String name) {
        this.type = type;
        this.name = name;
    }

    public FileType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return type == FileType.DIRECTORY;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public List<FileEntity> getChildren() {
        return children;
    }

    public void addChild(FileEntity child) {
        children.add(child);
    }

    @Override
    public String toString() {
        // A directory prints its name followed by its children's list, recursing, e.g.
        // "docs[a.txt(3 bytes)]", or "docs[]" when empty.
        return isDirectory() ? name + children : name + "(" + (content == null ? 0 : content.length) + " bytes)";
    }
}
