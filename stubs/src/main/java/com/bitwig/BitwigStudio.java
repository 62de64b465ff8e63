// Stands in for Bitwig Studio itself, for running Fenvevan here: it does Bitwig's part and no more.
package com.bitwig;

import com.bitwig.extension.ExtensionDefinition;
import com.bitwig.extension.api.PlatformType;
import com.bitwig.extension.controller.AutoDetectionMidiPortNamesList;
import com.bitwig.extension.controller.ControllerExtension;
import com.bitwig.extension.controller.ControllerExtensionDefinition;
import com.bitwig.extension.controller.api.ControllerHost;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ServiceLoader;

/**
 * Loads the extension as Bitwig Studio does, then reads lines from standard input: hex bytes are
 * MIDI from Companion, "name value" is a change made in Bitwig Studio. It prints what the
 * extension sends back and every value that changes.
 */
public final class BitwigStudio {
    private BitwigStudio() {
    }

    public static void main(final String[] args) throws IOException, InterruptedException {
        run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    public static void run(final BufferedReader input, final PrintStream out) throws IOException, InterruptedException {
        final ControllerExtensionDefinition definition =
                (ControllerExtensionDefinition) ServiceLoader.load(ExtensionDefinition.class).findFirst().orElseThrow();
        out.println(definition.getName() + " by " + definition.getAuthor() + ": " + definition.getHardwareVendor() + " "
                + definition.getHardwareModel() + ", version " + definition.getVersion()
                + ", API " + definition.getRequiredAPIVersion());
        out.println("MIDI in ports: " + definition.getNumMidiInPorts() + ", MIDI out ports: " + definition.getNumMidiOutPorts());
        final String os = System.getProperty("os.name").toLowerCase();
        final PlatformType platform = os.contains("win") ? PlatformType.WINDOWS
                : os.contains("mac") ? PlatformType.MAC : PlatformType.LINUX;
        final AutoDetectionMidiPortNamesList ports = new AutoDetectionMidiPortNamesList();
        definition.listAutoDetectionMidiPortNames(ports, platform);
        ports.getNames().forEach(names -> out.println("Ports on " + platform + ": " + names));
        final String help = definition.getHelpFilePath();
        out.println("Help file: " + help + (definition.getClass().getResource("/" + help) != null ? " (held)" : " (missing)"));

        final ControllerHost host = new ControllerHost(out);
        final ControllerExtension extension = definition.createInstance(host);
        extension.init();
        extension.flush();
        host.runTasks();
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                host.receive(line);
                extension.flush();
                host.runTasks();
            }
        }
        extension.exit();
    }
}
