/*
 * Turns TeX source into raster images through the box tree TexParser builds. Boxes are measured
 * with one shared AwtFont and drawn through one shared AwtCanvas that is rebound to each new
 * Graphics2D before drawing. renderToImage makes a single white image scaled to fit a width.
 * renderSamples stacks many formulas, each under its source as a label, into one PNG file and
 * reports failures on standard output.
 */
package im.rstg.lc.desktop.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

public final class TexRenderer {
  private TexRenderer() {}

  private static final AwtFont FONT = new AwtFont();
  private static final AwtCanvas CANVAS = new AwtCanvas();

  public static BufferedImage renderToImage(String tex, float fontPx, float maxWidth, int padding, int color) {
    MBox box = new TexParser(fontPx).parse(tex);
    box.measure(FONT);
    float scale = 1f;
    // Only boxes wider than maxWidth shrink, never below 0.42, and a maxWidth of 8 or less turns
    // this off. Example: a 1000 px box with maxWidth 300 would need 0.3, gets 0.42, and the image
    // is 420 px plus twice the padding wide.
    if (maxWidth > 8 && box.width > maxWidth) {
      scale = Math.max(0.42f, maxWidth / box.width);
    }
    int cw = Math.max(1, (int) Math.ceil(box.width * scale) + padding * 2);
    int ch = Math.max(1, (int) Math.ceil(box.getHeight() * scale) + padding * 2);
    BufferedImage img = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    applyHints(g);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, cw, ch);
    g.scale(scale, scale);
    CANVAS.bind(g);
    // A baseline at padding plus ascent puts the box top at padding; the padding is in image
    // pixels, so it is divided by the scale the drawing runs under.
    box.draw(CANVAS, padding / scale, padding / scale + box.ascent, color);
    g.dispose();
    return img;
  }

  public static void renderSamples(List<String> samples, float scale, File out) {
    float fontPx = 15f * 1.06f;
    float cw = 0, ch = 0;
    int ok = 0, fail = 0;
    MBox[] boxes = new MBox[samples.size()];
    // A sample that fails to parse or measure is printed and left null, taking no space in the
    // image.
    for (int i = 0; i < samples.size(); i++) {
      try {
        MBox b = new TexParser(fontPx).parse(samples.get(i));
        b.measure(FONT);
        boxes[i] = b;
        ok++;
        if (b.width > cw) cw = b.width;
        // The 26-unit gap per sample matches the step in the drawing loop, so the 60-unit margin
        // covers the 30-unit start.
        ch += b.getHeight() + 26;
      } catch (Throwable t) {
        fail++;
        boxes[i] = null;
        System.out.println("FAIL  " + samples.get(i) + "  ->  " + t);
      }
    }
    // Sizes are in unscaled units multiplied by scale, with at least 200 px each way.
    int imgW = Math.max(200, (int) ((cw + 60) * scale));
    int imgH = Math.max(200, (int) ((ch + 60) * scale));
    BufferedImage img = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    applyHints(g);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, imgW, imgH);
    g.scale(scale, scale);
    CANVAS.bind(g);
    float y = 30f;
    for (int i = 0; i < samples.size(); i++) {
      MBox b = boxes[i];
      if (b == null) continue;
      // Set for every label, since drawing a formula changes the font.
      g.setFont(new Font("SansSerif", Font.PLAIN, 10));
      g.setColor(new Color(0x99, 0x99, 0x99));
      // The label is drawn directly on the Graphics2D, 6 units above the formula's top edge.
      g.drawString(samples.get(i), 8, y - 6);
      b.draw(CANVAS, 20, y + b.ascent, 0xFF16181D);
      y += b.getHeight() + 26;
    }
    g.dispose();
    try {
      ImageIO.write(img, "png", out);
      System.out.println("wrote " + out.getAbsolutePath() + "  " + imgW + "x" + imgH
          + "  ok=" + ok + " fail=" + fail);
    } catch (Exception e) {
      System.out.println("write failed: " + e);
    }
  }

  private static void applyHints(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
  }
}
