// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.callback;

/** Receives a colour as its red, green and blue parts (0 to 1). */
@FunctionalInterface
public interface ColorValueChangedCallback {
    void valueChanged(float red, float green, float blue);
}
