/*
 * Drawing surface the box tree paints onto while it is drawn, with coordinates in the tree's pixel
 * space.
 */
package im.rstg.lc.desktop.render;

/**
 * Minimal 2D canvas the math box tree paints onto.
 * The save/restore transform stack supports stretched delimiters; rules go
 * through fillRect/drawLine, and glyphs through drawText.
 */
interface MCanvas {

    void save();

    void restore();

    void translate(float dx, float dy);

    void scale(float sx, float sy);

    void drawText(String s, float x, float baselineY, float px, int fontId, int color);

    /**
     * Takes the left, top, right and bottom edges, not a width and height.
     */
    void fillRect(float l, float t, float r, float b, int color);

    void drawLine(float x1, float y1, float x2, float y2, float width, int color);
}
