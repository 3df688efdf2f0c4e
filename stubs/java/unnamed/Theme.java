// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package unnamed;

public enum Theme { LIGHT, DARK }
