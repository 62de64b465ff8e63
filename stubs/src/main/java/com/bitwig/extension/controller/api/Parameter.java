// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** A parameter: set and setRaw both set its value as given. */
public class Parameter {
    private final Value<Double> value;

    Parameter(final ControllerHost host, final String name) {
        this.value = new Value<>(host, name, 0.0);
    }

    public Value<Double> value() {
        return value;
    }

    public void set(final double newValue) {
        value.set(newValue);
    }

    public void setRaw(final double newValue) {
        value.set(newValue);
    }
}
