// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller;

import com.bitwig.extension.controller.api.ControllerHost;

/** A controller extension as Bitwig Studio runs it: init, flush after changes, exit. */
public abstract class ControllerExtension {
    private final ControllerHost host;

    protected ControllerExtension(final ControllerExtensionDefinition definition, final ControllerHost host) {
        this.host = host;
    }

    public ControllerHost getHost() {
        return host;
    }

    public abstract void init();

    public abstract void exit();

    public abstract void flush();
}
