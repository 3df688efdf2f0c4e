/*
 * Pairs a bulb with integer left/top coordinates. Equality compares the bulb by reference and both
 * coordinates by value.
 */
package com.evlaria.home.models;

public class ColorChange {
    private Bulb bulb;
    private int left;
    private int top;

    public Bulb getBulb() {
        return bulb;
    }

    public void setBulb(Bulb bulb) {
        this.bulb = bulb;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    @Override
    public boolean equals(Object o) {
        ColorChange colorChange = (ColorChange) o;
        // The bulb is compared with `==`, so two distinct `Bulb` objects with the same serial
        // number make the changes unequal.
        return bulb == colorChange.getBulb() && left == colorChange.getLeft() && top == colorChange.getTop();
    }
}
