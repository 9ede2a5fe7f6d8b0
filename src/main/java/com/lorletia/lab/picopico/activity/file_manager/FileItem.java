/*
 * Holds one listed file's name, size in bytes and last-modified time, plus a mutable selection
 * flag. The name is mutable so a rename updates the row in place. Equality is by object identity.
 */
package com.lorletia.lab.picopico.activity.file_manager;

class FileItem {
    private final long size;
    private final long lastModified;
    private boolean selected;
    private String name;

    FileItem(String name, long size, long lastModified) {
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
    }

    long getLastModified() {
        return lastModified;
    }

    void setName(String name) {
        this.name = name;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    String getName() {
        return name;
    }

    long getSize() {
        return size;
    }

    boolean isSelected() {
        return selected;
    }
}
