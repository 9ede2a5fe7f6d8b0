/*
 * Names the key the file list is sorted by; each constant also carries its own ascending or
 * descending direction, which the comparator applies.
 */
package com.lorletia.lab.picopico.activity.file_manager;

enum SortOrder {
    NAME, SIZE, DATE_MODIFIED;

    private enum Direction {
        ASC, DESC;
    }

    /**
     * Stored on each constant and shared by every user of it. Enum serialization keeps only the
     * name, so this direction is not written into saved state.
     */
    private Direction direction = Direction.ASC;

    SortOrder sortAscending() {
        direction = Direction.ASC;
        return this;
    }

    SortOrder sortDescending() {
        direction = Direction.DESC;
        return this;
    }

    boolean isAscending() {
        return direction == Direction.ASC;
    }
}
