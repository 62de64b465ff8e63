package com.fenvevan.bitwig;

import java.util.stream.IntStream;

/**
 * The MIDI map that Bitfocus Companion's buttons are set to.
 * MidiParser reads these notes and CCs, and MidiSender answers on the same ones.
 */
public class MidiMap {
    /** Track mute notes on channel 1. */
    public static final int[] TRACKMUTE = IntStream.range(0, 16).toArray();
    /** Track solo notes on channel 1. */
    public static final int[] TRACKSOLO = IntStream.range(16, 32).toArray();
    /** Track arm notes on channel 1. */
    public static final int[] TRACKREC = IntStream.range(32, 48).toArray();
    /** Track select notes on channel 4. */
    public static final int[] TRACKSEL = IntStream.range(0, 16).toArray();
    /** Track stop notes on channel 6. */
    public static final int[] TRACKSTOP = IntStream.range(0, 16).toArray();
    /** Remote control page notes on channel 3, clear of its transport and device notes. */
    public static final int[] DEVICEBANK = IntStream.range(20, 28).toArray();
    /** Track volume CCs on channel 0 (CC 16 is the master). */
    public static final int[] TRACKVOL = IntStream.range(0, 16).toArray();
    /** Track pan CCs on channel 1. */
    public static final int[] TRACKPAN = IntStream.range(0, 16).toArray();
    /** Send A to D CCs on channel 2. */
    public static final int[] TRACKSENDA = IntStream.range(0, 16).toArray();
    public static final int[] TRACKSENDB = IntStream.range(16, 32).toArray();
    public static final int[] TRACKSENDC = IntStream.range(32, 48).toArray();
    public static final int[] TRACKSENDD = IntStream.range(48, 64).toArray();
    /** Remote control CCs on channel 3. */
    public static final int[] PARAMCONTROL = IntStream.range(0, 8).toArray();

    /**
     * Clip notes and their channels by [scene][track], 13 scenes by 16 tracks:
     * i = 16 * scene + track is note i on channel 0, from 128 on note i - 128 on channel 5.
     */
    public static final int[][] CLIPNOTEMAP = new int[13][16];
    public static final int[][] CLIPNOTEMAP_CH = new int[13][16];

    static {
        for (int scene = 0; scene < CLIPNOTEMAP.length; scene++) {
            for (int track = 0; track < CLIPNOTEMAP[scene].length; track++) {
                final int i = 16 * scene + track;
                CLIPNOTEMAP[scene][track] = i < 128 ? i : i - 128;
                CLIPNOTEMAP_CH[scene][track] = i < 128 ? 0 : 5;
            }
        }
    }
}
