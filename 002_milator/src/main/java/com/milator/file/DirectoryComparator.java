/*
 * Finds which files under a child directory differ from the same relative paths under a master
 * directory. On the first getModifiedFiles call, the master tree is walked once into a map keyed
 * by relative path, and later calls reuse that map. The child tree is then walked recursively.
 * Each file not excluded is checked against its master counterpart, first by timestamp and length,
 * then by content hash. Files that exist only in the master are never reported.
 */
package com.MilaTor.file;

import com.MilaTor.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryComparator
{
    private File                fMaster;
    /**
     * Master files keyed by their path relative to fMaster, which begins with a separator; null
     * until the first comparison, so later changes in the master are not seen.
     */
    private Map<String,File>    mMaster;
    /**
     * Caches master file hashes so each master file is hashed at most once across calls; child
     * files are hashed every time.
     */
    private Map<File,String>    mHashes;
    private String              excludeExpressions[];

    private final boolean       DEBUG = false;

    /**
     * Rejects a missing path or a plain file up front, so later listFiles calls on the master root
     * return an array.
     */
    public DirectoryComparator(File fMaster) throws FileNotFoundException
    {
        if(!fMaster.exists() || !fMaster.isDirectory())
            throw new FileNotFoundException(fMaster.getAbsolutePath());
        this.fMaster = fMaster;
        excludeExpressions = new String[0];
    }

    public void setExcludeExpressions(String ...expressions)
    {
        excludeExpressions = new String[expressions.length];
        for(int n=0; n<expressions.length; n++)
            excludeExpressions[n] = expressions[n];
    }

    public List<File> getModifiedFiles(File dir) throws IOException
    {
        if(!dir.exists() || !dir.isDirectory())
            throw new FileNotFoundException(dir.getAbsolutePath());
        if(mMaster == null)
            readMasterDirectory();
        // Initial capacity is eight times the master file count, e.g. 100 master files give room
        // for 800 entries.
        List<File> mods = new ArrayList<File>(mMaster.size() << 3);
        compareChildDirectory(dir,dir,mods);
        return mods;
    }

    private List<File> compareChildDirectory(File parentDir,File dir,List<File> mods) throws IOException
    {
        File contents[] = dir.listFiles();
        for(File f : contents)
            if(!f.getName().equals(".") && !f.getName().equals("..") && !checkExcluded(parentDir,f))
            {
                if(f.isDirectory())
                    compareChildDirectory(parentDir,f,mods);
                else if(isFileModified(parentDir,f))
                    mods.add(f);
            }
        return mods;
    }

    private void processMasterDirectory(File parentDir,File dir) throws IOException
    {
        File contents[] = dir.listFiles();
        for(File f : contents)
            if(!f.getName().equals(".") && !f.getName().equals("..") && !checkExcluded(parentDir,f))
            {
                if(f.isDirectory())
                    processMasterDirectory(parentDir,f);
                else
                    mMaster.put(getRelativePath(parentDir,f),f);
            }
    }

    private void readMasterDirectory() throws IOException
    {
        mMaster = new HashMap<String,File>(4096);
        mHashes = new HashMap<File,String>(1024);
        processMasterDirectory(fMaster,fMaster);
    }

    private boolean checkExcluded(File parentDir,File f) throws IOException
    {
        String relPath = getRelativePath(parentDir,f);
        for(int n=0; n<excludeExpressions.length; n++)
            if(relPath.startsWith(excludeExpressions[n]) || relPath.matches(excludeExpressions[n]))
                return true;
        return false;
    }

    public static String getRelativePath(File parentDir,File f)
    {
        // Expects f to lie under parentDir and strips the parent's absolute path, so parent "/a/m"
        // and file "/a/m/x/y.txt" give "/x/y.txt".
        return f.getAbsolutePath().substring(parentDir.getAbsolutePath().length());
    }

    private boolean isFileModified(File parentDir,File f) throws IOException
    {
        // A missing master counterpart counts as modified. Equal timestamp and length count as
        // unchanged without reading either file. A differing length is modified. Only equal length
        // with differing timestamps falls through to hashing.
        File mf = mMaster.get(getRelativePath(parentDir,f));
        if(mf == null)
            return true;
        if(mf.lastModified() == f.lastModified() && mf.length() == f.length())
            return false;
        if(mf.length() != f.length())
            return true;
        return !compareHashes(f,mf);
    }

    private boolean compareHashes(File f,File mf)
    {
        try
        {
            String mHash = mHashes.get(mf);
            String fHash = FileUtils.getFileHash(f);
            if(mHash == null)
            {
                mHash = FileUtils.getFileHash(mf);
                mHashes.put(mf,mHash);
            }
            return fHash.equals(mHash);
        }
        catch(Exception e)
        {
            // Any hashing failure makes the pair unequal, so the file is reported as modified.
            e.printStackTrace(System.out);
            return false;
        }
    }
    /**
     * Expects the master directory as the first argument and the child directory as the second.
     */
    public static void main(String args[]) throws IOException
    {
        System.out.println("Directory Comparator\nMaster="+args[0]+"\nChild="+args[1]+"\nChanged Files:\n\n");
        DirectoryComparator dc = new DirectoryComparator(new File(args[0]));
        List<File> changed = dc.getModifiedFiles(new File(args[1]));
        for(File f : changed)
            System.out.println(f.getAbsolutePath());
    }
}
