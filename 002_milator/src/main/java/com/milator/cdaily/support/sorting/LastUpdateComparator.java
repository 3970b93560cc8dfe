package com.milator.cdaily.support.sorting;

import com.milator.cdaily.business.calitem;

import java.util.Comparator;

/**
 * Sorts calitem entries on their last update time. Items without a last update come first when
 * ascending.
 * 
 */

public class LastUpdateComparator implements Comparator {
    /* Order the class to sort in descending order */
    private boolean descending = false;

    /***********************************************************************
     * Sets the sort direction.
     * 
     * @param d
     *            true to sort in descending order.
     **********************************************************************/

    public void setDirection(boolean d) {
        descending = d;
    }

    /***********************************************************************
     * Compares two calitem entries by last update.
     * 
     * 
     * @param argument1
     *            a calitem.
     * @param argument2
     *            a calitem.
     * @return -1, 0, or 1.
     * 
     **********************************************************************/
    @Override
    public int compare(Object argument1, Object argument2) {
        int iRet = 0;
        calitem c1 = (calitem) argument1;
        calitem c2 = (calitem) argument2;
        if ((c1.last_update != null) && (c2.last_update != null)) {
            if (c1.last_update.getTime() == c2.last_update.getTime())
                iRet = 0;
            else if (c1.last_update.getTime() > c2.last_update.getTime())
                iRet = 1;
            else
                iRet = -1;
        } else if ((c1.last_update == null) && (c2.last_update == null)) {
            iRet = 0;
        } else if (c2.last_update == null)
            iRet = 1;
        else
            iRet = -1;

        if (descending && iRet != 0)
            iRet *= (-1);

        return iRet;
    }

}
