/*
 * Copies a file or a whole directory tree into a destination folder: copyFiles walks directories
 * recursively and hands each non-directory to copyFile, which streams it through NIO file
 * channels. The source's own name is always appended to the destination, so the tree is recreated
 * beneath it.
 */
package com.sollatia.mobile.wallet.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtility {
    private static Logger logger = LoggerFactory.getLogger(FileUtility.class);

    public static void copyFiles(String source, String destination) throws IOException {
        logger.info("copying files");
        logger.debug("Copy {} to {}", source, destination);
        try {
            File srcFile = new File(source);
            // Example: a source of .../logs with destination D gives D/logs, and its child
            // main.log is then copied to D/logs/main.log.
            File destFile = new File(destination, srcFile.getName());
            if (srcFile.isDirectory()) {
                for (String subItems: srcFile.list()) {
                    copyFiles(new File(srcFile, subItems).getPath(), destFile.getPath());
                }
            } else {
                // Anything that is not a directory is treated as a file, including a path that
                // does not exist, in which case opening the source in copyFile throws.
                copyFile(srcFile, destFile);
            }
        } catch (IOException e) {
            logger.error("Failed to copy files: {}", e.getMessage(), e);
            throw e;
        }
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel dest = null;
        // Parent directories and an empty target file are created up front; FileOutputStream below
        // then truncates any existing content, so an existing file is overwritten.
        if (!destFile.getParentFile().exists()) {
            logger.debug("Making Destination File Dirctories - {}", destFile.getAbsolutePath());
            destFile.getParentFile().mkdirs();
        }
        if (!destFile.exists()) {
            logger.debug("Making Destination File - {}", destFile.getAbsolutePath());
            destFile.createNewFile();
        }
        try {
            logger.debug("starting to stream data from {} to {}", sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
            source = new FileInputStream(sourceFile).getChannel();
            dest = new FileOutputStream(destFile).getChannel();
            // Copies from position 0 for the source's size at the moment of the call, so bytes
            // appended to the source afterwards are not included.
            dest.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (dest != null) {
                dest.close();
            }
        }
    }
}
