// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** A true or false value, false at first. */
public class BooleanValue extends Value<Boolean> {
    BooleanValue(final ControllerHost host, final String name) {
        super(host, name, false);
    }

    public void toggle() {
        set(!get());
    }
}
