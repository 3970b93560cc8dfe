/*
 * Orders files for listing: directories come before plain files, and inside each group files sort
 * by name, ignoring case.
 */
package com.milator.cdaily.support.sorting;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

public class FileSorter implements Comparator<File>, Serializable {

    @Override
    public int compare(File a, File b) {
        // A null first argument sorts first even when the second is also null, because a is tested
        // before b.
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        int ret = 0;
        boolean a_isDir = a.isDirectory();
        boolean b_isDir = b.isDirectory();
        if (a_isDir) {
            if (b_isDir)
                ret = a.getName().compareToIgnoreCase(b.getName());
            else
                ret = -1; // directory first
        } else if (b_isDir) // returns +1 if a is file and b is dir
            ret = 1; // directories first
        else
            ret = a.getName().compareToIgnoreCase(b.getName());

        return ret;
    }

}
