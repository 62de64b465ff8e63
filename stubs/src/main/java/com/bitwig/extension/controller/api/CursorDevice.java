// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

import java.util.List;

/** The selected device, known by its name "cursorDevice.name". */
public class CursorDevice {
    private final ControllerHost host;
    private final DeviceBank deviceBank;
    private final Value<String> name;

    CursorDevice(final ControllerHost host, final DeviceBank deviceBank) {
        this.host = host;
        this.deviceBank = deviceBank;
        this.name = new Value<>(host, "cursorDevice.name", "");
    }

    public Value<String> name() {
        return name;
    }

    public void selectDevice(final Device device) {
        name.set(device.name().get());
    }

    public void selectNext() {
        move(1);
    }

    public void selectPrevious() {
        move(-1);
    }

    /** Moves to the device that many places further in the device bank, if there is one. */
    private void move(final int places) {
        final List<String> names = deviceBank.items.stream().map(device -> device.name().get()).toList();
        final int target = names.indexOf(name.get()) + places;
        if (target >= 0 && target < names.size() && !names.get(target).isEmpty()) {
            name.set(names.get(target));
        }
    }

    public CursorRemoteControlsPage createCursorRemoteControlsPage(final int size) {
        return new CursorRemoteControlsPage(host, size);
    }
}
