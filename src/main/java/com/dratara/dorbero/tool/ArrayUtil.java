/*
 * Finds the largest and smallest value of a Float list as a double, through Collections.max and
 * min.
 */
package com.dratara.dorbero.tool;

import java.util.ArrayList;
import java.util.Collections;

public class ArrayUtil {

    /**
     * An empty list gives 0.
     */
    public static double ArrayListMax(ArrayList<Float> list) {
        return list.isEmpty() ? 0 : Collections.max(list);
    }

    /**
     * Follows the same empty-list rule as the max.
     */
    public static double ArrayListMin(ArrayList<Float> list) {
        return list.isEmpty() ? 0 : Collections.min(list);
    }
}
