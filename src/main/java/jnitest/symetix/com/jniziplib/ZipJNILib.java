package jnitest.symetix.com.jniziplib;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class ZipJNILib {

    /**
     * Extracts every entry of the archive under destDir, creating folders and overwriting files.
     * destDir is a folder whether or not it ends with a slash. Returns false when the archive
     * cannot be read or written out.
     */
    public static boolean unzip(String archivePath, String destDir) {
        File root = new File(destDir);
        try (ZipFile zip = new ZipFile(archivePath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    FileUtils.copyInputStreamToFile(zip.getInputStream(entry), target);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
