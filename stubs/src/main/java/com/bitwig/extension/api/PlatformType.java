// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.api;

/** The platforms that Bitwig Studio runs on. */
public enum PlatformType {
    WINDOWS, MAC, LINUX
}
