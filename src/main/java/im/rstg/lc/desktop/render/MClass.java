/*
 * Integer tags held in MBox.cls; ORD is the value every box starts with.
 */
package im.rstg.lc.desktop.render;

/**
 * Math class of an atom.
 */
final class MClass {

    static final int ORD = 0;
    static final int BIGOP = 1;
    static final int BIN = 2;
    static final int REL = 3;
    static final int OPEN = 4;
    static final int CLOSE = 5;
    static final int PUN = 6;

    private MClass() {

    }
}
