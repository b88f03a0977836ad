/*
 * Static helpers for int arrays: linear search, membership, set difference and unboxing of Integer
 * arrays. The search methods share indexOfFrom. Both difference overloads collect results in a
 * HashSet, so their output has no duplicates and no defined order.
 */
package cc.alnerex.util;

import java.util.HashSet;
import java.util.Iterator;

public class IntArrays {
    public static final int[] EMPTY = new int[0];

    /**
     * Returns the first match at or after startIndex, or -1. A null array gives -1, a negative
     * start is treated as 0, and a start past the end finds nothing.
     */
    public static int indexOfFrom(int[] array, int objectToFind, int startIndex)
    {
        if (array == null) {
            return -1;
        }

        if (startIndex < 0) {
            startIndex = 0;
        }

        for (int i = startIndex; i < array.length; i++) {
            if (objectToFind == array[i]) {
                return i;
            }
        }

        return -1;
    }

    public static boolean contains(int[] array, int objectToFind) {
        return indexOf(array, objectToFind) != -1;
    }

    /**
     * Keeps the values of mainArray that do not occur in compareArray, checking each one against
     * every compare element. Example: {3,1,3,2} minus {2} gives 1 and 3, in HashSet order. Null
     * arrays throw NullPointerException.
     */
    public static int[] difference(int[] mainArray, int[] compareArray) {
        HashSet<Integer> diffSet = new HashSet<Integer>();

        for (int i : mainArray) {
            boolean foundSameValue = false;

            for (int j : compareArray) {
                if (i == j) {
                    foundSameValue = true;
                    break;
                }
            }

            if (!foundSameValue) {
                diffSet.add(i);
            }
        }

        int[] diff = new int[diffSet.size()];
        int j = 0;
        Iterator<Integer> iterator = diffSet.iterator();
        while (iterator.hasNext()) {
            diff[j++] = iterator.next();
        }

        return diff;
    }

    /**
     * A null input returns null and an empty one returns the shared EMPTY; a null element throws
     * NullPointerException on unboxing.
     */
    public static int[] toPrimitive(Integer[] intObjects) {
        if (intObjects == null) {
            return null;
        } else if (intObjects.length == 0) {
            return EMPTY;
        }

        int[] result = new int[intObjects.length];
        for (int i = 0; i < intObjects.length; ++i) {
            result[i] = (intObjects[i]).intValue();
        }
        return result;
    }

    public static int[] difference(Integer[] mainArray, Integer[] compareArray) {
        HashSet<Integer> diffSet = new HashSet<Integer>();

        // Elements are unboxed here, so a null in either array throws NullPointerException.
        for (int i : mainArray) {
            boolean foundSameValue = false;

            for (int j : compareArray) {
                if (i == j) {
                    foundSameValue = true;
                    break;
                }
            }

            if (!foundSameValue) {
                diffSet.add(i);
            }
        }

        int[] diff = new int[diffSet.size()];
        int j = 0;
        Iterator<Integer> iterator = diffSet.iterator();
        while (iterator.hasNext()) {
            diff[j++] = iterator.next();
        }

        return diff;
    }

    public static int indexOf(int array[], int objectToFind) {
        return indexOfFrom(array, objectToFind, 0);
    }
}
