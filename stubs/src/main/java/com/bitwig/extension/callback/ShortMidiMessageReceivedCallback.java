// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.callback;

/** Receives a short MIDI message from a MIDI in port. */
@FunctionalInterface
public interface ShortMidiMessageReceivedCallback {
    void midiReceived(int statusByte, int data1, int data2);
}
