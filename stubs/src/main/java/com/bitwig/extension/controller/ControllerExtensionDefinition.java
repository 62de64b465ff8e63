// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller;

import com.bitwig.extension.ExtensionDefinition;
import com.bitwig.extension.api.PlatformType;
import com.bitwig.extension.controller.api.ControllerHost;

/** The definition of a controller extension: its hardware, its MIDI ports and how to create it. */
public abstract class ControllerExtensionDefinition extends ExtensionDefinition {
    public abstract String getHardwareVendor();

    public abstract String getHardwareModel();

    public abstract int getNumMidiInPorts();

    public abstract int getNumMidiOutPorts();

    public abstract void listAutoDetectionMidiPortNames(AutoDetectionMidiPortNamesList list, PlatformType platformType);

    public abstract ControllerExtension createInstance(ControllerHost host);
}
