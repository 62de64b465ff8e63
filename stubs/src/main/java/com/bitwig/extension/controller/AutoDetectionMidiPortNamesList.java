// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The MIDI port names by which Bitwig Studio finds the hardware, as "[in] / [out]" pairs. */
public class AutoDetectionMidiPortNamesList {
    private final List<String> names = new ArrayList<>();

    public void add(final String[] inputNames, final String[] outputNames) {
        names.add(Arrays.toString(inputNames) + " / " + Arrays.toString(outputNames));
    }

    public List<String> getNames() {
        return names;
    }
}
