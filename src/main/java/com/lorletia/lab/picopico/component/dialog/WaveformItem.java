/*
 * Holds one list entry's name, its sample array and whether it is the current choice. The values
 * are set once and read by WaveformAdapter.
 */
package com.lorletia.lab.picopico.component.dialog;

class WaveformItem {
    private String name;
    private int[] waveData;
    private boolean selected;

    WaveformItem(final String name, final int[] waveData, final boolean selected) {
        this.name = name;
        this.waveData = waveData;
        this.selected = selected;
    }

    int[] getWaveData() { return waveData; }
    String getName() { return name; }
    boolean isSelected() { return selected; }
}
