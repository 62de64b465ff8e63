// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** The application: the project's name, undo and redo of the last value changes. */
public class Application {
    private final ControllerHost host;
    private final Value<String> projectName;

    Application(final ControllerHost host) {
        this.host = host;
        this.projectName = new Value<>(host, "application.projectName", "");
    }

    public Value<String> projectName() {
        return projectName;
    }

    public void undo() {
        host.undo();
    }

    public void redo() {
        host.redo();
    }
}
