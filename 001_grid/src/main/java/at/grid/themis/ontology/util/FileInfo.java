/*
 * Pairs a file with a sibling text file of the same base name that holds its description, and
 * keeps the two in step when renaming, copying or deleting. The constructor derives the base name,
 * the extension and the info-file path, and loads the description text if that file exists.
 * Instances sort by base name.
 */
package at.grid.themis.ontology.util;

import at.grid.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * wraps a file together with its accompanying .txt info file
 * (copy, rename, delete)
 */
public class FileInfo implements Comparable<FileInfo> 
{
    File f;
    File fInfo;
    String fn;
    String ext;
    String info;

    public FileInfo(File f)
    {
        this.f = f;
        fn = Util.getFileNameWithoutExtension(f);
        ext = Util.getFileExtension(f);
        // For example reports/plan.xlsx gets reports/plan.txt as its info file.
        fInfo = new File(f.getParentFile(), fn + ".txt");
        try {
            // A read failure leaves info null, the same as a missing info file.
            if (fInfo.isFile()) info = Util.fileToString(fInfo);	
        } catch (IOException exception) {
        }
    }


    @Override
    public String toString()
    {
        return fn + ( ext.equalsIgnoreCase("xlsx") ?  " [XLSX]" : "");
    }


    public String getName()
    {
        return fn;
    }


    public void renameTo(String fn)
    {
        File newFile = new File(f.getParentFile(), fn + "." + ext);
        f.renameTo(newFile);
        // The fields follow the new names whatever File.renameTo returns.
        f = newFile;
        if (fInfo.isFile()) {
            File newFileInfo = new File(f.getParentFile(), fn + ".txt");
            fInfo.renameTo(newFileInfo);
            fInfo = newFileInfo;
        }
        this.fn = fn;
    }


    public FileInfo copyTo(File f)
    {
        // Stays null if the copy throws before the new FileInfo is built.
        FileInfo fi = null;
        try {
            Util.copy(this.f, f);
            if (f.isDirectory()) {
                fi = new FileInfo( new File(f, this.getFile().getName()) );
            } else {
                fi = new FileInfo(f);
            }
            if (fInfo.isFile()) {
                Util.copy(fInfo, fi.fInfo);
                fi.info = Util.fileToString(fi.fInfo);
            }
        } catch (IOException exception) {
        }

        return fi;
    }

    public void delete()
    {
        f.delete();
        fInfo.delete();
    }

    public File getFile()
    {
        return f;
    }

    public File getInfoFile()
    {
        return fInfo;
    }

    public String getExtension()
    {
        return ext;
    }

    public String getFileInfo()
    {
        // Needs info to be set, so check hasFileInfo first; for example "a\n\n b" becomes "a   b",
        // then "a b".
        return info.replace("\n", " ").replaceAll("\\s{2,}", " ");
    }

    public boolean hasFileInfo()
    {
        return info != null && !"".equals(info);
    }

    public boolean hasInfoFile()
    {
        return fInfo != null && fInfo.isFile();
    }

    @Override
    public int compareTo(FileInfo o)
    {
        return this.getName().compareTo(o.getName()) ;
    }
}
