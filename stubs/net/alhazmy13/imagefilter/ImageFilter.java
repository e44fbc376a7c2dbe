// Stand-in written for this project; replaces the outside library net.alhazmy13.imagefilter.
package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

/**
 * Picture filters computed on the ARGB pixel array. Each returns a new ARGB_8888 bitmap of the
 * same size, keeps every pixel's alpha and leaves the source untouched.
 */
public class ImageFilter {

    public enum Filter {
        GRAY, RELIEF, AVERAGE_BLUR, OIL, NEON, PIXELATE, TV, INVERT, BLOCK, OLD, SHARPEN, LIGHT, LOMO,
        HDR, GAUSSIAN_BLUR, SOFT_GLOW, SKETCH, MOTION_BLUR, GOTHAM
    }

    public static Bitmap applyFilter(Bitmap src, Filter filter, Object... options) {
        if (src == null || filter == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] p = new int[w * h];
        src.getPixels(p, 0, w, 0, 0, w, h);
        int[] out;
        switch (filter) {
            case GRAY: out = gray(p); break;
            case RELIEF: out = relief(p, w, h); break;
            case AVERAGE_BLUR: out = boxBlur(p, w, h, intOpt(options, 0, 3)); break;
            case OIL: out = oil(p, w, h, intOpt(options, 0, 5)); break;
            case NEON: out = neon(p, w, h, intOpt(options, 0, 255), intOpt(options, 1, 255), intOpt(options, 2, 255)); break;
            case PIXELATE: out = pixelate(p, w, h, intOpt(options, 0, 8)); break;
            case TV: out = tv(p, w, h); break;
            case INVERT: out = invert(p); break;
            case BLOCK: out = block(p); break;
            case OLD: out = old(p); break;
            case SHARPEN: out = sharpen(p, w, h); break;
            case LIGHT: out = light(p, w, h, intOpt(options, 0, w / 2), intOpt(options, 1, h / 2), intOpt(options, 2, Math.min(w, h) / 2)); break;
            case LOMO: out = lomo(p, w, h, doubleOpt(options, 0, Math.min(w, h) / 2.0)); break;
            case HDR: out = hdr(p, w, h); break;
            case GAUSSIAN_BLUR: out = gaussianBlur(p, w, h, doubleOpt(options, 0, 1.0)); break;
            case SOFT_GLOW: out = softGlow(p, w, h, doubleOpt(options, 0, 0.6)); break;
            case SKETCH: out = sketch(p, w, h); break;
            case MOTION_BLUR: out = motionBlur(p, w, h, intOpt(options, 0, 5), intOpt(options, 1, 0)); break;
            case GOTHAM: out = gotham(p); break;
            default: out = p.clone(); break;
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int intOpt(Object[] o, int i, int def) {
        return o != null && o.length > i && o[i] instanceof Number ? ((Number) o[i]).intValue() : def;
    }

    private static double doubleOpt(Object[] o, int i, double def) {
        return o != null && o.length > i && o[i] instanceof Number ? ((Number) o[i]).doubleValue() : def;
    }

    private static int a(int c) { return c >>> 24; }
    private static int r(int c) { return (c >> 16) & 0xFF; }
    private static int g(int c) { return (c >> 8) & 0xFF; }
    private static int b(int c) { return c & 0xFF; }

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
    }

    private static int argb(int a, double r, double g, double b) {
        return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int lum(int c) {
        return (r(c) * 299 + g(c) * 587 + b(c) * 114) / 1000;
    }

    private static int at(int[] p, int w, int h, int x, int y) {
        x = x < 0 ? 0 : x >= w ? w - 1 : x;
        y = y < 0 ? 0 : y >= h ? h - 1 : y;
        return p[y * w + x];
    }

    private static int[] gray(int[] p) {
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int l = lum(p[i]);
            out[i] = argb(a(p[i]), l, l, l);
        }
        return out;
    }

    private static int[] invert(int[] p) {
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            out[i] = (p[i] & 0xFF000000) | (~p[i] & 0x00FFFFFF);
        }
        return out;
    }

    private static int[] block(int[] p) {
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int v = lum(p[i]) >= 128 ? 255 : 0;
            out[i] = argb(a(p[i]), v, v, v);
        }
        return out;
    }

    private static int[] old(int[] p) {
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            int r = r(c), g = g(c), b = b(c);
            out[i] = argb(a(c), 0.393 * r + 0.769 * g + 0.189 * b,
                    0.349 * r + 0.686 * g + 0.168 * b,
                    0.272 * r + 0.534 * g + 0.131 * b);
        }
        return out;
    }

    private static int[] gotham(int[] p) {
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            double l = lum(c);
            double r = l + (r(c) - l) * 0.4, g = l + (g(c) - l) * 0.4, b = l + (b(c) - l) * 0.4;
            r = (r - 128) * 1.35 + 128 - 12;
            g = (g - 128) * 1.35 + 128;
            b = (b - 128) * 1.35 + 128 + 18;
            out[i] = argb(a(c), r, g, b);
        }
        return out;
    }

    private static int[] relief(int[] p, int w, int h) {
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int prev = at(p, w, h, x - 1, y - 1);
                int next = at(p, w, h, x + 1, y + 1);
                out[y * w + x] = argb(a(p[y * w + x]), r(next) - r(prev) + 128,
                        g(next) - g(prev) + 128, b(next) - b(prev) + 128);
            }
        }
        return out;
    }

    private static int[] sharpen(int[] p, int w, int h) {
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = p[y * w + x];
                int n = at(p, w, h, x, y - 1), s = at(p, w, h, x, y + 1);
                int e = at(p, w, h, x + 1, y), wc = at(p, w, h, x - 1, y);
                out[y * w + x] = argb(a(c),
                        5 * r(c) - r(n) - r(s) - r(e) - r(wc),
                        5 * g(c) - g(n) - g(s) - g(e) - g(wc),
                        5 * b(c) - b(n) - b(s) - b(e) - b(wc));
            }
        }
        return out;
    }

    private static int[] neon(int[] p, int w, int h, int nr, int ng, int nb) {
        int[] l = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            l[i] = lum(p[i]);
        }
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int gx = lumAt(l, w, h, x + 1, y - 1) + 2 * lumAt(l, w, h, x + 1, y) + lumAt(l, w, h, x + 1, y + 1)
                        - lumAt(l, w, h, x - 1, y - 1) - 2 * lumAt(l, w, h, x - 1, y) - lumAt(l, w, h, x - 1, y + 1);
                int gy = lumAt(l, w, h, x - 1, y + 1) + 2 * lumAt(l, w, h, x, y + 1) + lumAt(l, w, h, x + 1, y + 1)
                        - lumAt(l, w, h, x - 1, y - 1) - 2 * lumAt(l, w, h, x, y - 1) - lumAt(l, w, h, x + 1, y - 1);
                double edge = Math.min(255, Math.sqrt(gx * gx + gy * gy)) / 255.0;
                out[y * w + x] = argb(a(p[y * w + x]), edge * nr, edge * ng, edge * nb);
            }
        }
        return out;
    }

    private static int lumAt(int[] l, int w, int h, int x, int y) {
        return at(l, w, h, x, y);
    }

    private static int[] pixelate(int[] p, int w, int h, int size) {
        size = Math.max(1, size);
        int[] out = new int[p.length];
        for (int by = 0; by < h; by += size) {
            for (int bx = 0; bx < w; bx += size) {
                int ey = Math.min(h, by + size), ex = Math.min(w, bx + size);
                long sr = 0, sg = 0, sb = 0;
                int n = (ey - by) * (ex - bx);
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        int c = p[y * w + x];
                        sr += r(c);
                        sg += g(c);
                        sb += b(c);
                    }
                }
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        out[y * w + x] = argb(a(p[y * w + x]), (double) sr / n, (double) sg / n, (double) sb / n);
                    }
                }
            }
        }
        return out;
    }

    private static int[] tv(int[] p, int w, int h) {
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            double f = (y % 4) >= 2 ? 0.55 : 1.0;
            for (int x = 0; x < w; x++) {
                int c = p[y * w + x];
                out[y * w + x] = argb(a(c), r(c) * f, g(c) * f, b(c) * f);
            }
        }
        return out;
    }

    private static int[] light(int[] p, int w, int h, int cx, int cy, int radius) {
        int[] out = new int[p.length];
        double strength = 150;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = p[y * w + x];
                double d = Math.sqrt((double) (x - cx) * (x - cx) + (double) (y - cy) * (y - cy));
                double add = radius > 0 && d < radius ? strength * (1 - d / radius) : 0;
                out[y * w + x] = argb(a(c), r(c) + add, g(c) + add, b(c) + add);
            }
        }
        return out;
    }

    private static int[] lomo(int[] p, int w, int h, double radius) {
        int[] out = new int[p.length];
        double cx = w / 2.0, cy = h / 2.0;
        double maxD = Math.sqrt(cx * cx + cy * cy);
        double span = Math.max(1, maxD - radius);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = p[y * w + x];
                double d = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
                double f = 1.0;
                if (d > radius) {
                    double t = Math.min(1, (d - radius) / span);
                    f = 1 - 0.8 * t * t;
                }
                out[y * w + x] = argb(a(c), r(c) * f, g(c) * f, b(c) * f);
            }
        }
        return out;
    }

    /** Separable convolution of the colour channels with a symmetric 1-D kernel; edges clamp. */
    private static int[] convolve(int[] p, int w, int h, double[] k) {
        int rad = k.length / 2;
        int[] tmp = new int[p.length];
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double sr = 0, sg = 0, sb = 0;
                for (int i = -rad; i <= rad; i++) {
                    int c = at(p, w, h, x + i, y);
                    double f = k[i + rad];
                    sr += r(c) * f;
                    sg += g(c) * f;
                    sb += b(c) * f;
                }
                tmp[y * w + x] = argb(a(p[y * w + x]), sr, sg, sb);
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double sr = 0, sg = 0, sb = 0;
                for (int i = -rad; i <= rad; i++) {
                    int c = at(tmp, w, h, x, y + i);
                    double f = k[i + rad];
                    sr += r(c) * f;
                    sg += g(c) * f;
                    sb += b(c) * f;
                }
                out[y * w + x] = argb(a(p[y * w + x]), sr, sg, sb);
            }
        }
        return out;
    }

    private static int[] boxBlur(int[] p, int w, int h, int size) {
        int rad = Math.max(0, size / 2);
        double[] k = new double[2 * rad + 1];
        java.util.Arrays.fill(k, 1.0 / k.length);
        return convolve(p, w, h, k);
    }

    private static int[] gaussianBlur(int[] p, int w, int h, double sigma) {
        if (sigma <= 0) {
            return p.clone();
        }
        int rad = Math.max(1, (int) Math.ceil(3 * sigma));
        double[] k = new double[2 * rad + 1];
        double sum = 0;
        for (int i = -rad; i <= rad; i++) {
            k[i + rad] = Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += k[i + rad];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        return convolve(p, w, h, k);
    }

    private static int[] softGlow(int[] p, int w, int h, double amount) {
        int[] blur = gaussianBlur(p, w, h, Math.max(1, amount * 5));
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int c = p[i], bl = blur[i];
            out[i] = argb(a(c), screen(r(c), r(bl)), screen(g(c), g(bl)), screen(b(c), b(bl)));
        }
        return out;
    }

    private static double screen(int x, int y) {
        return 255 - (255 - x) * (255 - y) / 255.0;
    }

    private static int[] hdr(int[] p, int w, int h) {
        int[] blur = boxBlur(p, w, h, 15);
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int c = p[i], bl = blur[i];
            out[i] = argb(a(c), r(c) + (r(c) - r(bl)) * 1.2,
                    g(c) + (g(c) - g(bl)) * 1.2, b(c) + (b(c) - b(bl)) * 1.2);
        }
        return out;
    }

    private static int[] sketch(int[] p, int w, int h) {
        int[] grayPixels = gray(p);
        int[] inverted = gaussianBlur(invert(grayPixels), w, h, 3);
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int base = b(grayPixels[i]);
            int top = b(inverted[i]);
            double v = top >= 255 ? 255 : Math.min(255, base * 255.0 / (255 - top));
            out[i] = argb(a(p[i]), v, v, v);
        }
        return out;
    }

    private static int[] motionBlur(int[] p, int w, int h, int xSpeed, int ySpeed) {
        int steps = Math.max(Math.abs(xSpeed), Math.abs(ySpeed));
        if (steps == 0) {
            return p.clone();
        }
        int n = 2 * steps + 1;
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sr = 0, sg = 0, sb = 0;
                for (int i = -steps; i <= steps; i++) {
                    int c = at(p, w, h, x + Math.round((float) i * xSpeed / steps), y + Math.round((float) i * ySpeed / steps));
                    sr += r(c);
                    sg += g(c);
                    sb += b(c);
                }
                out[y * w + x] = argb(a(p[y * w + x]), (double) sr / n, (double) sg / n, (double) sb / n);
            }
        }
        return out;
    }

    /** Each pixel takes the mean colour of the most common intensity bucket around it. */
    private static int[] oil(int[] p, int w, int h, int radius) {
        radius = Math.max(1, radius);
        final int levels = 20;
        int[] bucket = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            bucket[i] = lum(p[i]) * levels / 256;
        }
        int[] out = new int[p.length];
        int[] count = new int[levels];
        long[] sr = new long[levels], sg = new long[levels], sb = new long[levels];
        for (int y = 0; y < h; y++) {
            java.util.Arrays.fill(count, 0);
            java.util.Arrays.fill(sr, 0);
            java.util.Arrays.fill(sg, 0);
            java.util.Arrays.fill(sb, 0);
            int y0 = Math.max(0, y - radius), y1 = Math.min(h - 1, y + radius);
            for (int x = 0; x < Math.min(w, radius); x++) {
                addColumn(p, bucket, w, x, y0, y1, 1, count, sr, sg, sb);
            }
            for (int x = 0; x < w; x++) {
                if (x + radius < w) {
                    addColumn(p, bucket, w, x + radius, y0, y1, 1, count, sr, sg, sb);
                }
                if (x - radius - 1 >= 0) {
                    addColumn(p, bucket, w, x - radius - 1, y0, y1, -1, count, sr, sg, sb);
                }
                int best = 0;
                for (int l = 1; l < levels; l++) {
                    if (count[l] > count[best]) {
                        best = l;
                    }
                }
                int n = count[best];
                out[y * w + x] = argb(a(p[y * w + x]), (double) sr[best] / n, (double) sg[best] / n, (double) sb[best] / n);
            }
        }
        return out;
    }

    private static void addColumn(int[] p, int[] bucket, int w, int x, int y0, int y1, int sign,
                                  int[] count, long[] sr, long[] sg, long[] sb) {
        for (int y = y0; y <= y1; y++) {
            int i = y * w + x;
            int l = bucket[i];
            int c = p[i];
            count[l] += sign;
            sr[l] += sign * r(c);
            sg[l] += sign * g(c);
            sb[l] += sign * b(c);
        }
    }
}
