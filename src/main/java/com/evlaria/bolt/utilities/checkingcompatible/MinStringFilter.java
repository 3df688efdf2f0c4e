/*
 * Accepts a name that sorts at or after a lower bound by String.compareTo; a null name or a null
 * bound always passes.
 */
package com.evlaria.bolt.utilities.checkingcompatible;

import com.evlaria.bolt.listener.NameFilter;

public final class MinStringFilter implements NameFilter {

    private String minValue;

    public MinStringFilter(String minValue) {
        this.minValue = minValue;
    }

    @Override
    public final boolean matches(String name) {
        return name == null || minValue == null || name.compareTo(minValue) >= 0;
    }
}
