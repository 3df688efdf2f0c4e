// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.amazonaws.regions;

public enum Regions { US_EAST_1 }
