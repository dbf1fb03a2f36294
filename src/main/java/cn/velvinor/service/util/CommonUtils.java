/*
 * Static helpers for URL encoding, writing text files and extracting zip archives; the file
 * helpers swallow IO errors, so writeFile reports only true or false and unzip reports nothing.
 */
package cn.velvinor.service.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CommonUtils {

    /**
     * URL-encodes a value for a query parameter.
     */
    public static String encodeUrl(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run; a space
            // becomes + and & becomes %26, so a b&c gives a+b%26c.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the text to the file, making its folders; true when written.
     */
    public static boolean writeFile(String text, String path, boolean append) {
        File file = new File(path);
        // The result of mkdirs is ignored; if the folders can't be made, opening the stream throws
        // and false is returned.
        file.getParentFile().mkdirs();
        // With append true the text goes to the end of an existing file, and with false it
        // replaces the file; the writer is closed on the way out, and a failure while closing also
        // returns false.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8")) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts every entry of the zip under dir.
     */
    public static void unzip(String zipPath, String dir) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                // A directory entry only creates its folder.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are made here too, because a file entry may come before its directory
                // entry or have none.
                target.getParentFile().mkdirs();
                // Any IOException here leaves the entry loop, so entries after a failed one are
                // not extracted and the caller is not told.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // a broken zip leaves what was extracted so far
        }
    }
}
