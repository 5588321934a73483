/**
 * Values are Q16.16: 65536 is 1.0, 102944 is π/2, 205887 is π and 411775 is 2π.
 */
public abstract class Fixed {
    private static int[] scratch = new int[2];

    // acos results for inputs just above -1.0
    private static final int[] angleTableHigh = {
        205525, 205375, 205260, 205163, 205077,
    };

    // acos results for inputs just below 1.0
    private static final int[] angleTableLow = {
        362, 512, 627, 724, 809,
    };

    // sqrt results for small arguments
    private static final int[] sqrtTable = {
        0, 256, 362, 443, 512, 572, 627, 677, 724, 768,
        810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116,
        1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378,
        1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599,
        1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755,
    };

    /**
     * Entry v holds 256·√v, which is √(v/65536) in Q16.16; entry 4 is 512.
     */
    private static final int sqrtTableSize = sqrtTable.length;

    private static final int sqrtTableMax = sqrtTable[sqrtTableSize - 1];

    // Q16.16 multiply via long intermediate
    public static final int mul(int a, int b) {
        // Widening to long keeps the full 64-bit product, and the shift floors toward negative
        // infinity. 1.5 times 2.0 is 98304·131072>>16 = 196608, which is 3.0.
        return (int)((long)a * (long)b >> 16);
    }

    // Multiply with 15 fractional bits via long intermediate
    public static final int twiceProduct(int a, int b) {
        // Shifting by 15 gives twice the Q16.16 product: 65536·65536>>15 = 131072.
        return (int)((long)a * (long)b >> 15);
    }

    // Q16.16 divide via long intermediate
    public static final int div(int a, int b) {
        // A b of 0 throws ArithmeticException, and quotients beyond int range wrap on the cast.
        // div(65536, 131072) = 32768, which is 0.5.
        return (int)(((long)a << 16) / (long)b);
    }

    // Q16.16 3D vector dot product
    public static final int dot(int[] a, int[] b) {
        // Products are summed in long and shifted once, so only the final cast can overflow.
        return (int)(((long)a[0] * (long)b[0] + (long)a[1] * (long)b[1] + (long)a[2] * (long)b[2]) >> 16);
    }

    // Q16.16 4D vector dot product
    public static final int dot4(int[] a, int[] b) {
        return (int)(((long)a[0] * (long)b[0] + (long)a[1] * (long)b[1] + (long)a[2] * (long)b[2] + (long)a[3] * (long)b[3]) >> 16);
    }

    /**
     * The cast wraps once x²+y² reaches 32768.0, that is, for lengths of about 181 or more.
     */
    public static final int normSquared2(int x, int y) {
        return (int)(((long)x * (long)x + (long)y * (long)y) >> 16);
    }

    /**
     * Same limit as normSquared2; a wrapped negative sum makes sqrt return 0.
     */
    public static final int hypot2(int x, int y) {
        return sqrt((int)(((long)x * (long)x + (long)y * (long)y) >> 16));
    }

    // Length of a 3D vector
    public static final int length3(int[] v) {
        return sqrt(dot(v, v));
    }

    // Squared length of a 3D vector
    public static final int normSquared3(int[] v) {
        return dot(v, v);
    }

    // Squared length of a 4D vector
    public static final int lengthSquared(int[] v) {
        return dot4(v, v);
    }

    /**
     * Input is Q16.16 degrees, and 1144 is about π/180·65536. 90.0 (5898240) gives 102960, close
     * to π/2 (102944).
     */
    public static final int toRadians(int degrees) {
        return mul(degrees, 1144);
    }

    // Brings an angle outside [-pi, pi] back by whole turns
    public static final int wrapAngle(int angle) {
        int twoPi = 411775;
        if (angle > 205887) {
            // Adding π before the division rounds to the nearest whole turn, so 3.5π (720608)
            // loses two turns and becomes -π/2.
            angle -= (angle + 205887) / twoPi * twoPi;
        } else if (angle < -205887) {
            angle += (205887 - angle) / twoPi * twoPi;
        }
        return angle;
    }

    // Quadrant reduction followed by a polynomial on the reduced angle
    public static final int cos(int angle) {
        // Precedence makes this |angle|·2. The sign can be dropped because the series below is
        // even.
        int twiceAbs = ((angle >= 0) ? 1 : -1) * angle << 1;
        // 20861 is about 65536/π, so n counts quarter turns. The mask keeps two integer bits,
        // which is the turn count mod 4.
        int n = mul(twiceAbs, 20861) & 262143;
        int s = 1;
        int k = (n >> 16) & 3;
        int t = n & 65535;
        if ((k & 1) != 0) {
            s = -s;
            // Odd quadrants mirror the fraction within the quarter turn.
            t = 65536 - t;
        }
        if ((k & 2) != 0) {
            s = -s;
        }
        // u = t·π/2, between 0 and 102944.
        int u = mul(t, 205887) >> 1;
        int u2 = mul(u, u);
        int uu = u2 << 1;
        // Series evaluated at four times the scale, each term built from the previous one
        int result = 4 * 65536 - uu;
        // 5461, 2185 and 1170 are 1/12, 1/30 and 1/56. They turn each term into the next of 1 −
        // u²/2 + u⁴/24 − u⁶/720 + u⁸/40320, the cosine series.
        int term = mul(mul(u2, uu), 5461);
        result += term;
        term = mul(mul(u2, term), 2185);
        result -= term;
        result += mul(mul(u2, term), 1170);
        // >>2 removes the ×4 scale. At angle 0, k and t are 0 and this returns 65536.
        return result * s >> 2;
    }

    // acos — table lookup near the ends, series approximation elsewhere
    public static final int acos(int x) {
        if (x <= -65536) {
            return 3 * 411775 / 6;
        }
        // Covers x from −65535 to −65531 (index 0..4); −65536 and below returned above.
        if (x + 65535 < angleTableHigh.length) {
            return angleTableHigh[65535 + x];
        }
        if (x >= 65536) {
            return 0;
        }
        // Covers x from 65531 to 65535.
        if (65535 - x < angleTableLow.length) {
            return angleTableLow[65535 - x];
        }
        long xSq = (long)x * (long)x;
        // Uses acos(x) = π/2 ∓ acos(√(1−x²)) above 46661 (about 0.712). √(1−x²) is then below
        // about 0.702, so the recursion ends in the series branch. (1L<<32) is 1.0 squared, and
        // 1<<15 rounds before the shift.
        if (x > 46661) {
            return 102944 - acos(sqrt((int)(((1L << 32) - xSq + (1L << 15)) >> 16)));
        }
        if (x < -46661) {
            return 102944 + acos(sqrt((int)(((1L << 32) - xSq + (1L << 15)) >> 16)));
        }
        xSq = (xSq + (1L << 15)) >> 16;
        int x3 = mul(x, (int)xSq);
        int x5 = mul(x3, (int)xSq);
        // Series π/2 − x − x³/6 − 3x⁵/40 − 15x⁷/336; 10923, 4915 and 2926 are those coefficients.
        return 102944 + (-x - mul(10923, x3) - mul(4915, x5) - mul(2926, mul(x5, (int)xSq)));
    }

    // Evaluates cos at the angle minus a quarter turn
    public static final int sin(int angle) {
        return cos(angle - 102944);
    }

    // Uses acos/hypot to compute the angle in all 4 quadrants
    public static final int atan2(int y, int x) {
        // An x of 0 here also returns 0.
        if (y == 0) {
            return x < 0 ? 3 * 411775 / 6 : 0;
        }
        if (x == 0) {
            return y < 0 ? -102944 : 102944;
        }
        // Same limit as hypot2: y²+x² must stay below 32768.0.
        int h = hypot2(y, x);
        int ax = (x < 0) ? -x : x;
        // r lies in [0, π/2]. An h that rounds to 0 for tiny inputs skips the division.
        int r = acos((h > 0) ? div(ax, h) : ax);
        // Maps r by quadrant: the third gives r−π, the fourth −r, the second π−r.
        if (y < 0 && x < 0) {
            r -= 3 * 411775 / 6;
        } else if (y < 0 && x > 0) {
            r = -r;
        } else if (y > 0 && x < 0) {
            r = 3 * 411775 / 6 - r;
        }
        return r;
    }

    // Binary search with a lookup table for small values
    public static final int sqrt(int v) {
        if (v < 0) {
            return 0;
        }
        // Arguments 0..47 are read straight from the table.
        if (v < sqrtTableSize) {
            return sqrtTable[v];
        }
        int vv = v;
        // From 48 up to 1755 the argument is scaled by 4, so the root doubles. Above 64.0 it is
        // divided by 4 instead. The result is corrected below.
        if (vv < sqrtTableMax) {
            vv <<= 2;
        } else if (v > 4194304) {
            vv >>= 2;
        }
        int result;
        // √(1+e) ≈ 1+e/2 within ±0.5% of 1.0: 65800 gives 65668, against a true 65667.6.
        if (vv > 65200 && vv < 65800) {
            // fast path for input near 1.0
            result = (vv + 65536) >> 1;
        } else {
            // Keeps lo ≤ √vv ≤ hi, since vv/8+2.0 exceeds the root over the scaled range. The
            // 128.0 cap keeps result² within int.
            int mid = (vv >> 3) + 131072;
            if (mid > 8388608) {
                mid = 8388608;
            }
            int hi = mid;
            int lo = sqrtTableMax;
            result = (hi + lo) >> 1;
            // 13 halvings; with hi at 128.0 the final step is about 1024 (0.016).
            for (int i = 0; i < 13; i++) {
                if (mul(result, result) > vv) {
                    hi = result;
                } else {
                    lo = result;
                }
                result = (hi + lo) >> 1;
            }
        }
        // Tests v, not vv, so the undo matches the scaling chosen above.
        if (v < sqrtTableMax) {
            result >>= 1;
        } else if (v > 4194304) {
            result <<= 1;
        }
        return result;
    }

    // Normalizes in place; ensures exact ±1 for axis-aligned unit vectors
    public static final void normalize3(int[] v) {
        // Same limit as dot: the squared length must stay under 32768.0.
        int len = length3(v);
        int inv = 0;
        if (len > 0) {
            // Zero length leaves inv at 0, so a zero vector ends as (0, 0, 65536) through the snap
            // below.
            inv = div(65536, len);
        }
        v[0] = mul(v[0], inv);
        v[1] = mul(v[1], inv);
        v[2] = mul(v[2], inv);
        // snap axis-aligned results to an exact unit component
        if (v[0] == 0 && v[1] == 0 && Math.abs(v[2]) != 65536) {
            v[2] = (v[2] < 0) ? -65536 : 65536;
        } else if (v[0] == 0 && v[2] == 0 && Math.abs(v[1]) != 65536) {
            v[1] = (v[1] < 0) ? -65536 : 65536;
        } else if (v[1] == 0 && v[2] == 0 && Math.abs(v[0]) != 65536) {
            v[0] = (v[0] < 0) ? -65536 : 65536;
        }
    }

    // Hermite smoothstep 3t²-2t³
    public static final int smoothstep(int lo, int hi, int x) {
        if (x < lo) {
            return 0;
        }
        if (x >= hi) {
            return 65536;
        }
        // hi equal to lo already returned 65536, so there is no division by zero. t = 0.5 (32768)
        // gives 49152 − 16384 = 32768.
        int t = div(x - lo, hi - lo);
        t = mul(t, t) * 3 + mul(t, mul(t, t)) * -2;
        return t;
    }

    // Linear interpolation factor with clamping
    public static int ratio(int lo, int hi, int x) {
        if (x < lo) {
            return 0;
        }
        if (x >= hi) {
            return 65536;
        }
        // Equal bounds return 65536 above, so the divisor is never 0.
        return div(x - lo, hi - lo);
    }

    // atan2 that ignores its middle argument
    public static final int atan2Of(int y, int unused, int x) {
        return atan2(y, x);
    }

    // Linear interpolation via mul
    public static int lerp(int a, int b, int t) {
        return a + mul(b - a, t);
    }
}
