package com.fenvevan.bitwig.session;

public class ClipInfo {
    private final String name;
    private final int color;
    private final int state;

    public ClipInfo(String name, int color, int state) {
        this.name = name;
        this.color = color;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public int getState() {
        return state;
    }

    public String encodeAsSysex() {
        return "F0 00 01 06" + toHex(name, color) + String.format(" %02X F7", state & 0x7F);
    }

    /** Each character of the name, then the color in four 7-bit bytes, as hex data bytes each after a space. */
    static String toHex(String name, int color) {
        StringBuilder hex = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Masking keeps every data byte below 0x80, so none reads as the F7 end byte.
            hex.append(String.format(" %02X", c & 0x7F));
        }
        // Most significant 7 bits go first and bits above 28 are dropped: 0xFF0000 gives 07 7C 00
        // 00.
        for (int shift = 21; shift >= 0; shift -= 7) {
            hex.append(String.format(" %02X", (color >> shift) & 0x7F));
        }
        return hex.toString();
    }
}
