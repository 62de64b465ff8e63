// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** A remote control of the selected device: a parameter with a name. */
public class RemoteControl extends Parameter {
    private final Value<String> name;

    RemoteControl(final ControllerHost host, final String prefix) {
        super(host, prefix + ".value");
        this.name = new Value<>(host, prefix + ".name", "");
    }

    public Value<String> name() {
        return name;
    }
}
