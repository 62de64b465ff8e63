// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** The selected track, with the devices on it. */
public class CursorTrack {
    private final ControllerHost host;
    private final Value<String> name;
    private final Value<Integer> position;
    private DeviceBank deviceBank;

    CursorTrack(final ControllerHost host) {
        this.host = host;
        this.name = new Value<>(host, "cursorTrack.name", "");
        this.position = new Value<>(host, "cursorTrack.position", 0);
    }

    public Value<String> name() {
        return name;
    }

    public Value<Integer> position() {
        return position;
    }

    /** Selects the track: its name, its position (scroll position plus index), then its bank's cursor index. */
    public void selectChannel(final Track track) {
        name.set(track.name().get());
        position.set(track.bank.scrollPosition().get() + track.index);
        track.bank.cursorIndex().set(track.index);
    }

    public DeviceBank createDeviceBank(final int size) {
        deviceBank = new DeviceBank(host, size);
        return deviceBank;
    }

    /** The cursor device moves through the device bank created before it. */
    public CursorDevice createCursorDevice() {
        return new CursorDevice(host, deviceBank);
    }
}
