// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A bank of items of a fixed size.
 * @param <T> Type of the items.
 */
public class Bank<T> {
    final List<T> items = new ArrayList<>();

    public T getItemAt(final int index) {
        return items.get(index);
    }

    public int getSizeOfBank() {
        return items.size();
    }
}
