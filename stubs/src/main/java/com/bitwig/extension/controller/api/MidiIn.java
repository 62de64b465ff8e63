// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

import com.bitwig.extension.callback.ShortMidiMessageReceivedCallback;
import java.util.function.Consumer;

/** The MIDI in port: the host hands it Companion's MIDI, SysEx as a lowercase hex string. */
public class MidiIn {
    ShortMidiMessageReceivedCallback midiCallback;
    Consumer<String> sysexCallback;

    public void setMidiCallback(final ShortMidiMessageReceivedCallback callback) {
        midiCallback = callback;
    }

    public void setSysexCallback(final Consumer<String> callback) {
        sysexCallback = callback;
    }
}
