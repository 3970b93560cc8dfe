package com.milator.cdaily.support.sorting;

import com.MilaTor.numeric.IntegerKeyObject;

import java.util.Comparator;

/**
 * Sorts objects on their integer key.
 * 
 */
public class IntegerKeyObjectComparator implements Comparator {
    /**
     * Compares the objects argument1 and argument2 in ascending order of their getKey() values.
     * 
     * @param argument1
     *            an IntegerKeyObject.
     * @param argument2
     *            an IntegerKeyObject.
     * @return the difference of the keys: negative, zero or positive.
     */
    @Override
    public int compare(Object argument1, Object argument2) {
        int retval = ((IntegerKeyObject) argument1).getKey() - ((IntegerKeyObject) argument2).getKey();
        return retval;
    }
}
