package com.wellato.frameworks.security;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class to provide basic file operations
 *
 */
public class KonyFileUtil
{
    /**
     * Reads the entire file content line by line and returns it as a string.
     * @param filename
     * @return
     * @throws IOException
     */
    public static String getFileContentAsString(String filename) throws IOException
    {
        // This uses the platform default charset. Every line ending becomes "\n" and a trailing
        // "\n" is always added; an empty file gives "".
        BufferedReader br = new BufferedReader(new FileReader(filename));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        }
        finally {
            safeCloseStream(br);
        }
    }

    /**
     * Reads file contents as byte array
     * @param f - The file to be read
     * @return byte array, or null if reading fails
     */
    public static byte[] getFileContentAsByteArray(File f)
    {
        byte[] result = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            result = IOUtils.toByteArray(fis);
        }
        catch (Exception e) {
            System.out.println("Exception reading from file." + "File name = " + f.getPath());
            e.printStackTrace();
            // Callers get null instead of an exception and must check for it.
            return null;
        }
        finally {
            safeCloseStream(fis);
        }
        return result;
    }

    /**
     * Reads file contents as byte array
     * @param fileName The file to be read
     * @return byte array, or null if reading fails
     */
    public static byte[] getFileContentAsByteArray(String fileName)
    {
        return getFileContentAsByteArray(new File(fileName));
    }
    
    public static void createDir(String path) {
        File f = new File(path);
        // The mkdirs result is ignored; an existing directory is left as it is.
        f.mkdirs();
    }

    /**
     * Write the given byte array contents to the file specified by fileName
     * It overwrites the existing file with same name 
     * @param fileName
     * @param content
     * @return always null
     */
    public static byte[] writeByteArrayToFile(String fileName, byte[] content)
    {
        return writeByteArrayToFile(new File(fileName), content);
    }

    /**
     * Write the given byte array contents to the file specified by file
     * @param file
     * @param content
     * @return always null
     */
    public static byte[] writeByteArrayToFile(File file, byte[] content)
    {
        FileOutputStream fos = null;
        try {
            // An existing file is truncated before writing.
            fos = new FileOutputStream(file);
            IOUtils.write(content, fos);
        }
        catch (Exception e) {
            System.out.println("Exception writing to file." + "File name = " + file);
            e.printStackTrace();
            // Both success and failure return null, so the return value cannot signal an error.
            return null;
        }
        finally {
            safeCloseStream(fos);
        }
        return null;
    }

    static void safeCloseStream(Closeable c)
    {
        if (c == null) {
            return;
        }
        try {
            c.close();
        }
        catch (IOException e) {
            // ignored
        }
    }
    
    public static File[] getFilteredFilesInEntireDirAsList(String dirPath, String[] extnsList) {
        File dir = new File(dirPath);
        // Extensions are given without the dot and matched case-sensitively; subdirectories are
        // searched recursively.
        Collection<File> files = FileUtils.listFiles(dir, extnsList, true);
        return files.toArray(new File[files.size()]);
    }

    /**
     * Returns the files directly in the given directory whose names end with one of the given extensions
     * @param dirPath
     * @param extnsList
     * @return
     */
    public static File[] getFilteredFilesAsList(String dirPath, final String[] extnsList)
    {
        FilenameFilter  extnsFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir,
                                  String name)
            {
                int numExtns = extnsList.length;
                String lname = name.toLowerCase();
                for (int i = 0; i < numExtns; i++) {
                    // Names and extensions match case-insensitively, and no dot is required, so with
                    // "js" a name like "foojs" also matches.
                    if (lname.endsWith(extnsList[i].toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }
        };

        File f = new File(dirPath);
        // File.listFiles returns null if dirPath is not a readable directory.
        return f.listFiles(extnsFilter);
    }
    
    public static void copyFile(String src , String dest) {
        File s = new File(src);
        File d = new File(dest);
        try {
            FileUtils.copyFile(s, d);
        }
        catch (IOException e) {
            // A failed copy is only printed, and the caller continues.
            e.printStackTrace();
        }
    }
    
}
