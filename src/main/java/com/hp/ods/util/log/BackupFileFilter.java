/*
 * Accepts files whose absolute path starts with a log file name, which matches the file itself and
 * any backup whose name extends it.
 */
package com.hp.ods.util.log;

import java.io.File;
import java.io.FileFilter;

class BackupFileFilter implements FileFilter
{
    String fileName;
    String filePath;

    public BackupFileFilter(String fileName)
    {
       this.fileName = fileName;
       File myfile = new File(fileName);
       this.filePath = myfile.getAbsolutePath();
    }
    public boolean accept(File pathname)
    {
        String name=pathname.getAbsolutePath();
        // The raw name matches only when it was given as an absolute path; otherwise the resolved
        // path below catches it.
        if (name.startsWith(fileName)) return true;
        return name.startsWith(filePath);
    }

}
