/*
 * Renders a fixed list of formulas into one sample image through TexRenderer.renderSamples, then
 * renders five formulas one by one with renderToImage and prints each image's width and height.
 * The output path is the first argument, or a default under dist. main declares throws Exception,
 * so a failure in either renderer stops the run before "TEX SMOKE OK" is printed.
 */
package im.rstg.lc.desktop.tools;

import im.rstg.lc.desktop.render.TexRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * TeX 渲染验证：15 条数学式批量渲染（输出 dist/tex_preview.png 目测），
 * 外加 5 条 renderToImage 独立渲染（逐式打印最终图像尺寸）。
 *
 * 用法：TexSmoke [输出png]
 */
public class TexSmoke {

    public static void main(String[] args) throws Exception {
        // Backslashes are doubled in the Java literals, so the renderer receives commands such as
        // \frac and the row break \\ as written in TeX.
        List<String> formulas = Arrays.asList(
                "BC = 22 - x",
                "y = x(22 - x) = -x^2 + 22x",
                "x = 11 \\text{ 时 } y_{max} = 121",
                // 常见写法
                "\\frac{-b \\pm \\sqrt{b^2 - 4ac}}{2a}",
                "\\sum_{i=1}^{n} i^2 = \\frac{n(n+1)(2n+1)}{6}",
                "\\int_0^1 x^2 \\, dx = \\frac{1}{3}",
                "\\lim_{x \\to 0} \\frac{\\sin x}{x} = 1",
                "\\left( \\frac{a}{b} \\right)^2 + \\sqrt[3]{x}",
                "\\alpha \\le \\beta \\Rightarrow \\gamma \\ne \\delta",
                "\\begin{pmatrix} a & b \\\\ c & d \\end{pmatrix}",
                "f(x) = \\begin{cases} 1, & x > 0 \\\\ 0, & x \\le 0 \\end{cases}",
                "AB + (BC \\cap 2) = 20",
                "\\vec{v} = \\hat{i} + 2\\hat{j}",
                "2^{2^{n}} + 3 \\times 10^{-8} \\approx 0",
                "\\overline{AB} \\perp \\overline{CD}"
        );

        File out = new File(args.length > 0 ? args[0] : "dist/tex_preview.png");
        File parent = out.getParentFile();
        // A bare file name has no parent, which is why the null check is there. The mkdirs result
        // is ignored, so a directory that cannot be created only shows up when the image is
        // written.
        if (parent != null) parent.mkdirs();
        TexRenderer.renderSamples(formulas, 2f, out);

        // 独立渲染：16px 字号，逐式打印图像尺寸。
        List<String> sizeCheck = Arrays.asList(
                "\\frac{-b \\pm \\sqrt{b^2 - 4ac}}{2a}",
                "\\sum_{i=1}^{n} i^2",
                "\\int_0^1 x^2 \\, dx",
                "\\sqrt[3]{x}",
                "a - b");
        for (String f : sizeCheck) {
            // Every formula is rendered separately with the same arguments, so differences in the
            // printed sizes come from the formula alone.
            BufferedImage img = TexRenderer.renderToImage(f, 16f, 0f, 8, 0xFF16181D);
            // %-46s pads each formula to a 46-character column so the sizes line up; a longer
            // formula pushes its size further right.
            System.out.println(String.format("  %-46s -> %dx%d", f, img.getWidth(), img.getHeight()));
        }
        System.out.println("TEX SMOKE OK");
    }
}
