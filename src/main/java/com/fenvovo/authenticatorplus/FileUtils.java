/*
 * Copies one file onto another through NIO channels, creating or overwriting the target;
 * copyFileChecked adds nothing and forwards to copyFile.
 */
package com.fenvovo.authenticatorplus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static void copyFileChecked(File source, File target) throws IOException {
        copyFile(source, target);
    }

    public static void copyFile(File source, File target) throws IOException {
        // A missing source is reported before any stream is opened, so in that case the target is
        // neither created nor truncated.
        if (!source.exists()) {
            throw new IOException(source.toString() + " missing");
        }
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(target).getChannel();
            // Asks to transfer in.size() bytes from the source into the target, starting at target
            // position 0.
            out.transferFrom(in, 0, in.size());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IOException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
