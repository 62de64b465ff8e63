// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** The devices of the selected track, named "device.D.name". */
public class DeviceBank extends Bank<Device> {
    DeviceBank(final ControllerHost host, final int size) {
        for (int d = 0; d < size; d++) {
            items.add(new Device(host, "device." + d));
        }
    }
}
