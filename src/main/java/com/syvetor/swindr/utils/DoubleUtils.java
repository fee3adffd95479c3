package com.syvetor.swindr.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleUtils {

    /** Exact division of two numbers, kept to ten decimal places. */
    public static double div(double v1, double v2) {
        return new BigDecimal(Double.toString(v1))
                .divide(new BigDecimal(Double.toString(v2)), 10, RoundingMode.HALF_UP).doubleValue();
    }
}
