// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** The MIDI out port to Companion: prints each message as "OUT" and its bytes in hex. */
public class MidiOut {
    private final ControllerHost host;

    MidiOut(final ControllerHost host) {
        this.host = host;
    }

    public void sendMidi(final int status, final int data1, final int data2) {
        host.println(String.format("OUT %02X %02X %02X", status, data1, data2));
    }

    public void sendSysex(final byte[] data) {
        final StringBuilder line = new StringBuilder("OUT");
        for (final byte b : data) {
            line.append(String.format(" %02X", b & 0xFF));
        }
        host.println(line.toString());
    }
}
