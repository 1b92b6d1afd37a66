/**
 * Fixed-point helpers. Values are 16.16 (65536 stands for 1.0) unless a method says otherwise;
 * angles are radians in 16.16.
 */
public final class MathUtil {
    private static final int ONE = 65536;
    /**
     * Pi times 65536, rounded: 3.14159 x 65536 = 205887.
     */
    private static final int PI = 205887;

    /**
     * 16.16 multiply. The product is taken in a long, so large values do not overflow before the
     * shift.
     */
    public static final int multiply(int a, int b) {
        // Example: 1.5 x 2.0 is 98304 x 131072 >> 16 = 196608, which is 3.0. The shift is
        // arithmetic, so a negative product rounds toward minus infinity, not toward zero.
        return (int) (((long) a * b) >> 16);
    }

    /**
     * Multiply in the particle scale, where 4096 stands for 1.0.
     */
    public static final int multiply12(int a, int b) {
        // Example: 2.0 x 1.5 in this scale is 8192 x 6144 >> 12 = 12288, which is 3.0.
        return (int) (((long) a * b) >> 12);
    }

    /**
     * Fraction of value between start and end in 16.16: 0 at or before start, exactly 65536 at or
     * past end, and 65536 without dividing when end is not above start.
     */
    public static final int progress(int start, int end, int value) {
        // The end <= start test also keeps the division below from dividing by zero when start
        // equals end.
        if (value >= end || end <= start) {
            return ONE;
        }
        if (value <= start) {
            return 0;
        }
        // The shift is done in a long so that value - start of 32768 or more does not overflow.
        // Example: start 100, end 300, value 150 gives (50 << 16) / 200 = 16384, which is 0.25.
        return (int) (((long) (value - start) << 16) / (end - start));
    }

    public static final int clamp(int lo, int hi, int value) {
        if (value < lo) {
            return lo;
        }
        if (value > hi) {
            return hi;
        }
        return value;
    }

    /**
     * Square root of a 16.16 value, as 16.16; 0 for values not above 0.
     */
    public static final int sqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        // The square root of x / 65536, scaled back by 65536, equals the square root of x * 65536.
        // The product is a double so it cannot overflow. Example: 262144 (4.0) gives the square
        // root of 2^34, which is 131072 (2.0).
        return (int) Math.sqrt((double) x * ONE);
    }

    public static final int sin(int angle) {
        return (int) (Math.sin((double) angle / ONE) * ONE);
    }

    public static final int cos(int angle) {
        return (int) (Math.cos((double) angle / ONE) * ONE);
    }

    /**
     * Arc cosine of a 16.16 cosine, in radians 16.16 from 0 to pi. The input is clamped to -1..1
     * first, as unit vectors from a rounded division can land just outside.
     */
    public static final int acos(int c) {
        c = clamp(-ONE, ONE, c);
        double x = Math.abs((double) c / ONE);
        // Polynomial approximation of acos on 0..1, error below 0.0001 radians.
        double a = Math.sqrt(1.0 - x) * (1.5707288 + x * (-0.2121144 + x * (0.0742610 - 0.0187293 * x)));
        int angle = (int) (a * ONE);
        // acos(-x) = pi - acos(x), so the polynomial only has to cover 0..1.
        if (c < 0) {
            return PI - angle;
        }
        return angle;
    }

    /**
     * 0xRRGGBB from three unsigned bytes.
     */
    public static final int packRgb(byte[] rgb) {
        // The & 0xFF undoes the sign extension of each byte, so byte -1 gives 255 and does not
        // spill into the higher channels.
        return (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | rgb[2] & 0xFF;
    }

    public static final void unpackRgb(byte[] rgb, int color) {
        rgb[0] = (byte) (color >> 16 & 0xFF);
        rgb[1] = (byte) (color >> 8 & 0xFF);
        rgb[2] = (byte) (color & 0xFF);
    }

    /**
     * Red, green and blue (0 to 255) into hue, saturation and brightness, each 0 to 1.
     */
    public static final void rgbToHsb(char[] rgb, float[] hsb) {
        // Char channels are unsigned, so no masking is needed here.
        int max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        int min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
        float hue = 0.0F;
        float saturation = 0.0F;
        // Black has max 0. It keeps saturation 0 rather than dividing by zero.
        if (max > 0) {
            saturation = (float) (max - min) / max;
        }
        // A grey (max == min) keeps hue 0. This also avoids a division by zero in the three lines
        // below.
        if (max > min) {
            float r = (float) (max - rgb[0]) / (max - min);
            float g = (float) (max - rgb[1]) / (max - min);
            float b = (float) (max - rgb[2]) / (max - min);
            if (rgb[0] == max) {
                hue = b - g;
            } else if (rgb[1] == max) {
                hue = 2.0F + r - b;
            } else {
                hue = 4.0F + g - r;
            }
            // The sectors run 0..6 and are scaled to 0..1. With red highest, b - g can be negative
            // and wraps by adding 1. Example: (255, 0, 128) gives 0.498 - 1 = -0.502, then /6 =
            // -0.084, then +1 = 0.916.
            hue /= 6.0F;
            if (hue < 0.0F) {
                hue += 1.0F;
            }
        }
        hsb[0] = hue;
        hsb[1] = saturation;
        hsb[2] = (float) max / 255.0F;
    }

    /**
     * Hue, saturation and brightness back into red, green and blue. Saturation and brightness are
     * clamped to 0..1 first, so each channel stays within 0 to 255.
     */
    public static final void hsbToRgb(float[] hsb, char[] rgb) {
        float saturation = Math.min(1.0F, Math.max(0.0F, hsb[1]));
        float brightness = Math.min(1.0F, Math.max(0.0F, hsb[2]));
        // Adding 0.5 before the cast rounds to the nearest channel value instead of truncating.
        int v = (int) (brightness * 255.0F + 0.5F);
        if (saturation == 0.0F) {
            rgb[0] = rgb[1] = rgb[2] = (char) v;
            return;
        }
        // Only the fractional part of the hue counts, so hues below 0 or at 1 and above wrap into
        // the range 0..6.
        float h = (hsb[0] - (float) Math.floor(hsb[0])) * 6.0F;
        float f = h - (float) Math.floor(h);
        int p = (int) (brightness * (1.0F - saturation) * 255.0F + 0.5F);
        int q = (int) (brightness * (1.0F - saturation * f) * 255.0F + 0.5F);
        int t = (int) (brightness * (1.0F - saturation * (1.0F - f)) * 255.0F + 0.5F);
        // Sector 5, and anything float rounding pushes to 6, falls to the default case.
        switch ((int) h) {
            case 0:
                rgb[0] = (char) v; rgb[1] = (char) t; rgb[2] = (char) p;
                break;
            case 1:
                rgb[0] = (char) q; rgb[1] = (char) v; rgb[2] = (char) p;
                break;
            case 2:
                rgb[0] = (char) p; rgb[1] = (char) v; rgb[2] = (char) t;
                break;
            case 3:
                rgb[0] = (char) p; rgb[1] = (char) q; rgb[2] = (char) v;
                break;
            case 4:
                rgb[0] = (char) t; rgb[1] = (char) p; rgb[2] = (char) v;
                break;
            default:
                rgb[0] = (char) v; rgb[1] = (char) p; rgb[2] = (char) q;
                break;
        }
    }
}
