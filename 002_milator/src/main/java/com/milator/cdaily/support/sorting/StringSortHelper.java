package com.milator.cdaily.support.sorting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * Pairs a string key with a value so values can be sorted by the key.
 * 
 */

public class StringSortHelper implements Comparable {
    private final String strKey;
    private final Object objValue;

    /**
     * Creates a helper item from the passed in value. The toString() value is used as the key.
     * 
     * @param objValue
     *            The value.
     */
    public StringSortHelper(Object objValue) {
        this.strKey = objValue.toString();
        this.objValue = objValue;
    }

    /**
     * Creates a helper item with an explicitly defined key.
     * 
     * @param strKey
     *            The key for sorting
     * @param objValue
     *            The value.
     */
    public StringSortHelper(String strKey, Object objValue) {
        this.strKey = strKey;
        this.objValue = objValue;
    }

    /**
     * Gets the key for sorting.
     * 
     * @return The key for sorting
     */
    public String getKey() {
        return strKey;
    }

    /**
     * Gets the value associated with the key.
     * 
     * @return The value associated with the key.
     */
    public Object getValue() {
        return objValue;
    }

    /**
     * Compares the keys as strings. The value is not looked at.
     * 
     * @param o
     *            Must be a StringSortHelper, otherwise a ClassCastException is thrown.
     */
    @Override
    public int compareTo(Object o) {
        StringSortHelper comp = (StringSortHelper) o;
        return strKey.compareTo(comp.getKey());
    }

    /**
     * Equality on the key only. The value is not looked at.
     * 
     * @param obj
     *            The object to compare with.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StringSortHelper))
            return false;
        StringSortHelper comp = (StringSortHelper) obj;
        return strKey.equals(comp.getKey());
    }

    /**
     * The key value is the only thing that matters in this hashCode implementation.
     */
    @Override
    public int hashCode() {
        return strKey.hashCode();
    }

    /**
     * Returns the key.
     */
    @Override
    public String toString() {
        return strKey;
    }

    /**
     * Sorts the entries of a collection by their toString() values. The collection is cleared and
     * refilled in sorted order.
     * 
     * @param c
     *            The collection to process.
     */
    public static void sort(Collection c) {
        ArrayList al = new ArrayList(c.size());

        Iterator it = c.iterator();
        while (it.hasNext())
            al.add(new StringSortHelper(it.next()));

        c.clear();
        Collections.sort(al);

        for (Iterator<StringSortHelper> it2 = al.iterator(); it2.hasNext();) {
            StringSortHelper ssh = it2.next();
            c.add(ssh.getValue());
        }
        al.clear();
    }

    /**
     * Sorts the entries of a collection by their lower cased toString() values. The collection is
     * cleared and refilled in sorted order.
     * 
     * 
     * @param c
     *            The collection to process.
     * 
     * @param lc
     *            The locale used for lower casing.
     */

    public static void iSort(Collection c, Locale lc) {
        ArrayList al = new ArrayList(c.size());

        Iterator it = c.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            StringSortHelper ssh = new StringSortHelper(o.toString().toLowerCase(lc), o);
            al.add(ssh);
        }

        c.clear();
        Collections.sort(al);

        for (Iterator<StringSortHelper> it2 = al.iterator(); it2.hasNext();) {
            StringSortHelper ssh = it2.next();
            c.add(ssh.getValue());
        }
        al.clear();
    }

} // class StringSortHelper
