/*
 * Orders resource conflicts by occurrence date, earliest first, and breaks date ties by
 * description in reverse case-insensitive order.
 */
package com.milator.cdaily.support.sorting;

import com.milator.cdaily.business.ResourceConflict;

import java.util.Comparator;

public class ResourceConflictComparator implements Comparator<ResourceConflict> {

    @Override
    public int compare(ResourceConflict a, ResourceConflict b) {
        if (a.dateOccurrence.before(b.dateOccurrence)) // earliest first
            return -1;
        if (a.dateOccurrence.after(b.dateOccurrence))
            return 1;

        // With b and a swapped, equal dates put "beta" before "Alpha".
        return b.itemDescr.compareToIgnoreCase(a.itemDescr); // same date: reverse order of description
    }

}
