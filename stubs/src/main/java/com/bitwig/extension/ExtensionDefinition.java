// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension;

import java.util.UUID;

/** What Bitwig Studio reads of an extension before it loads it. */
public abstract class ExtensionDefinition {
    public abstract String getName();

    public abstract String getAuthor();

    public abstract String getVersion();

    public abstract UUID getId();

    public abstract int getRequiredAPIVersion();

    public abstract String getHelpFilePath();
}
