/*
 * Deletes thumbnail files that no calendar item description still references, in one pass per
 * instance. run lists the thumbnail directory into a map keyed by bare file name. It then removes
 * every name found in an IMG tag's src or data-original-image attribute across all non-null
 * calitem long_description rows, and deletes whatever is left. An interrupt request, thread
 * interruption or SQL failure empties the map or skips deletion, so an incomplete scan never
 * deletes files. lRunning and lRun let a caller poll shouldRun and isRunning.
 */
package com.milator.cdaily.support.threads;

import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.FileFilter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThumbnailPurgeThread implements OneTimeThread, Runnable,
        WorkerThread {
    private boolean lRunning; // is thread running
    private boolean interrupted;
    /**
     * First eligible start time is 12.5 hours plus a random fraction of an hour after
     * construction, so between 45,000,000 and 48,600,000 ms later.
     */
    private long lRun = System.currentTimeMillis() + (long) (1000L * 60
            * 60 * (START_DELAY_HOURS + Math.random()));

    private static final boolean DEBUG = false;
    private static final double START_DELAY_HOURS = 12.5;
    /**
     * Only names made of 32 uppercase hex characters, a dot and a lowercase extension count as
     * thumbnails, so other files in the directory are never candidates.
     */
    private static final String THUMB_REGEX = "[A-F0-9]{32}\\.[a-z]+";
    /**
     * Group 2 holds the attribute value, as with the src pattern.
     */
    private static final String ORGINAL_IMAGE_REGEX = "(data-original-image=\")([^\"]*)\\\"";

    public boolean isRunning() {
        return lRunning;
    }

    public boolean shouldRun() {
        return !lRunning && (System.currentTimeMillis() >= lRun);
    }

    public void interrupt() {
        interrupted = true;
    }

    @Override
    public void run() {
        lRunning = true;
        // Pushing lRun to Long.MAX_VALUE keeps shouldRun false from now on, so an instance purges
        // at most once.
        lRun = Long.MAX_VALUE;

        Map<String, File> fileMap = getThumbnailList();

        if (!fileMap.isEmpty()) {
            removeUsedFilesFromMap(fileMap);

            // An interrupt during the scan may leave referenced names in the map, so deletion is
            // skipped.
            if (!interrupted) {
                deleteFiles(fileMap);
            }
        }

        lRunning = false;
    }

    private void removeUsedFilesFromMap(Map<String, File> fileMap) {
        Pattern imgPattern = Pattern.compile("(?i)<IMG[\\s][^>]*>",
                Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Pattern srcPattern = Pattern.compile("(?i)(SRC=\")([^\"]*)\\\"",
                Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Pattern originalPattern = Pattern.compile(ORGINAL_IMAGE_REGEX,
                Pattern.MULTILINE);

        Pattern[] patterns = new Pattern[] { srcPattern, originalPattern };
        int records = 0;
        Matcher imgMatcher;

        MHdbConn conn = WebApp.getConnection();

        try (Statement stmt = conn.cn.createStatement();
             ResultSet rs = stmt
                     .executeQuery("select long_description from calitem where long_description is not null")) {
            // The interrupt flag is checked before each row, so a stop request ends the scan at
            // the next row.
            while (rs.next() && !interrupted) {
                imgMatcher = imgPattern.matcher(rs.getString(1));

                while (imgMatcher.find()) {
                    String imgTag = imgMatcher.group(0);

                    for (Pattern p : patterns) {
                        Matcher srcMatcher = p.matcher(imgTag);
                        if (srcMatcher.find()) {
                            String fName = srcMatcher.group(2);
                            // Map keys are bare file names, so only the text after the last slash
                            // is compared; a path ending in /thumbs/X.png is matched as X.png.
                            int i = fName.lastIndexOf('/');
                            if (i >= 0) {
                                fName = fName.substring(i + 1);
                            }

                            if (fileMap.containsKey(fName)) {
                                fileMap.remove(fName);
                            }
                        }
                    }
                }

                records++;

                // Sleeps 100 ms after every 10 rows to limit load during a long scan.
                if ((records % 10) == 0) {
                    Thread.sleep(100); // Slow me down.
                }
            }
        } catch (InterruptedException ex) {
            WebApp.log(
                    "ThumbnailPurgeThread.removeUsedFilesFromMap() was interrupted!");
            interrupted = true;
            fileMap.clear();
        } catch (SQLException ex) {
            // A failed query means unscanned rows may reference files; emptying the map makes run
            // delete nothing.
            fileMap.clear();
            WebApp.log("ThumbnailPurgeThread.removeUsedFilesFromMap() aborting purge.",
                    ex);
        } finally {
            // The pooled connection is returned on every path, including the failures above.
            conn.freeConnection();
        }
    }

    private void deleteFiles(Map<String, File> fileMap) {
        int delCount = 0;
        for (File f : fileMap.values()) {
            if (!f.delete()) {
                WebApp.log("Error Deleting File: " + f.getAbsolutePath());
            } else {
                delCount++;
            }
        }
        if (delCount > 0) {
            WebApp.log("Thumbnail Purge Thread: Deleted " + delCount + " of "
                    + fileMap.size() + " files.");
        }
        // The map is emptied after use; the logged total is taken before that.
        fileMap.clear();
    }

    private Map<String, File> getThumbnailList() {
        Map<String, File> fileMap = new HashMap();

        File thumbDirectory = WebApp.getThumbDirectory();
        if (thumbDirectory == null) {
            return fileMap;
        }

        File[] files = thumbDirectory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().matches(THUMB_REGEX);
            }
        });

        for (File f : files) {
            fileMap.put(f.getName(), f);
        }

        return fileMap;
    }
}
