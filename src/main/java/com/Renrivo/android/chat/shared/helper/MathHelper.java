package com.renrivo.android.chat.shared.helper;

public class MathHelper {
    /**
     * Calculates the logarithm of a number to the given base.
     *
     * @param x    The number to calculate the logarithm from.
     * @param base The number of the base.
     * @return The log from the given number.
     */
    public static double logOfBase(int x, int base) {
        // For example, (1048576, 1024) gives 2.0. An x of 0 gives -Infinity, and a negative x
        // gives NaN.
        return Math.log(x) / Math.log(base);
    }
}
