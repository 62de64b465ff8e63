// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** A device on a track. */
public class Device {
    private final Value<String> name;

    Device(final ControllerHost host, final String prefix) {
        this.name = new Value<>(host, prefix + ".name", "");
    }

    public Value<String> name() {
        return name;
    }
}
