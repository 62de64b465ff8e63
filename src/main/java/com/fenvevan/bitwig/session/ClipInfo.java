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
        return "F0 00 01 06 " + name + " " + color + " " + state + " F7";
    }
}
