import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 16.16 helpers, at the values their callers rely on. */
public class MathUtilTest {

    /**
     * 1.0 in 16.16 fixed point.
     */
    private static final int ONE = 65536;

    @Test
    public void progressReachesExactlyOneAtAndPastTheEnd() {
        // progress is clamped: 0 before the start, exactly ONE at or after the end.
        assertEquals(0, MathUtil.progress(0, 800, -5));
        assertEquals(ONE, MathUtil.progress(0, 800, 800));
        // a long span: (value << 16) does not fit an int
        assertEquals(ONE / 2, MathUtil.progress(0, 200000, 100000));
    }

    @Test
    public void multiplyOfLargeValuesDoesNotOverflow() {
        assertEquals(90000 << 16, MathUtil.multiply(300 << 16, 300 << 16));
        // 4096 is 1.0 with 12 fraction bits, so the result is the input unchanged. 1000000 * 4096
        // is about 4.1e9, past an int.
        assertEquals(1000000, MathUtil.multiply12(1000000, 4096));
    }

    @Test
    public void distancesAndAngles() {
        // Boxer.setDirectionVector: the length of (3, 4), then the angle of a unit vector
        assertEquals(5 * ONE, MathUtil.sqrt(MathUtil.multiply(3 * ONE, 3 * ONE) + MathUtil.multiply(4 * ONE, 4 * ONE)));
        assertEquals(0, MathUtil.sqrt(0));
        // acos(0) is pi/2, about 1.5708 * 65536 = 102944; acos(-1) is pi, about 205887.
        near(102944, MathUtil.acos(0));
        // a rounded unit vector may come out just past 1
        near(0, MathUtil.acos(ONE + 3));
        near(205887, MathUtil.acos(-ONE - 3));
        // Boxer.setHeading: degrees times 1144 into radians, then sin and cos
        near(ONE, MathUtil.sin(MathUtil.multiply(90 << 16, 1144)));
        near(0, MathUtil.cos(MathUtil.multiply(90 << 16, 1144)));
    }

    @Test
    public void hsbRoundTripAndABrightTintStaysInAByte() {
        // PlayerCreateScreen's bevel tones: RGB -> HSB -> RGB, for a reddish, a bluish and a grey tone
        int[] colours = {0xC08040, 0x20A0E0, 0x808080};
        char[] c = new char[3];
        float[] hsb = new float[3];
        for (int i = 0; i < colours.length; i++) {
            for (int k = 0; k < 3; k++) {
                c[k] = (char) (colours[i] >> (16 - 8 * k) & 0xFF);
            }
            MathUtil.rgbToHsb(c, hsb);
            MathUtil.hsbToRgb(hsb, c);
            for (int k = 0; k < 3; k++) {
                // One step of tolerance per channel absorbs rounding through the float HSB form.
                assertEquals(Integer.toHexString(colours[i]), colours[i] >> (16 - 8 * k) & 0xFF, c[k], 1);
            }
            // a tint brighter than white stays in a byte
            hsb[2] *= 1.4F;
            MathUtil.hsbToRgb(hsb, c);
            assertTrue(c[0] <= 255 && c[1] <= 255 && c[2] <= 255);
        }
    }

    private static void near(int expected, int actual) {
        // 16/65536 is about 0.00024, the tolerance for the fixed-point approximations.
        assertEquals(expected, actual, 16);
    }
}
