/*
 * Holds an immutable track name, color and selection flag, and encodes them as a space-separated
 * hex SysEx message using the clip encoder's name and color bytes.
 */
package com.fenvevan.bitwig.session;

public class TrackInfo {
    private final String name;
    private final int color;
    private final boolean isSelected;

    public TrackInfo(String name, int color, boolean isSelected) {
        this.name = name;
        this.color = color;
        this.isSelected = isSelected;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public String encodeAsSysex() {
        // For example, name "A", color 0 and selected gives "F0 00 01 05 41 00 00 00 00 01 F7".
        return "F0 00 01 05" + ClipInfo.toHex(name, color) + (isSelected ? " 01" : " 00") + " F7";
    }
}
