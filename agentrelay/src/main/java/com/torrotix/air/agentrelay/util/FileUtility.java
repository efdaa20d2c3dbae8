/*
 * Reads and writes whole text files through a replaceable JavaIoFactory, using UTF-8 unless a
 * charset is given or the default is overridden. readFile rebuilds the text line by line.
 * writeFile first tries to create any missing parent directories, only logs a warning if that
 * fails, and then writes the encoded string in a single call.
 */
package com.torrotix.air.agentrelay.util;

import com.torrotix.jdkfactory.JavaIoFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtility {

    private static final Logger log = LoggerFactory.getLogger(FileUtility.class);
    
    protected static Logger getLogger() {
        return log;
    }

    private JavaIoFactory javaIoFactory;
    
    public FileUtility() {
        this.javaIoFactory = new JavaIoFactory();
    }
    
    public String readFile(File file) throws FileNotFoundException,
            IOException {
        return readFile(file, getDefaultCharsetName());
    }

    public String readFile(File file, String charset) throws FileNotFoundException,
            IOException {
        if (log.isTraceEnabled()) {
            log.trace("Reading contents of file '" + file.getAbsolutePath() + "' charset='"+charset+"'.");
        }

        StringBuilder s = new StringBuilder();
    
        FileReader fin = getJavaIoFactory().newFileReader(file, charset);
        
        try {
            BufferedReader bin = new BufferedReader(fin);
            
            try {
                String line, newline;

                // Each line, including the last, gets the platform line separator appended.
                // Original line endings are therefore replaced, and a final separator is added
                // even if the file had none. For example, "a\nb" read on Windows yields
                // "a\r\nb\r\n".
                newline = System.getProperty("line.separator");

                while ((line = bin.readLine()) != null) {
                    s.append(line).append(newline);
                }
            }
            finally {
                // Closing the BufferedReader also closes fin, so the outer close acts as a
                // fallback for when the BufferedReader was never built.
                bin.close();
            }
        }
        finally {
            fin.close();
        }
    
        return s.toString();
    }

    protected byte[] newByteArray(int length) {
        return new byte[length];
    }

    public void writeFile(File file, String contents) throws FileNotFoundException,
            IOException {
        writeFile(file, contents, getDefaultCharsetName());
    }

    public void writeFile(File file, String contents, String charset) throws FileNotFoundException,
            IOException {
        if (log.isTraceEnabled()) {
            log.trace("Writing file '" + file.getAbsolutePath() + "' charset='"+charset+"'.");
        }

        // A failure to create the directories is only logged, and writing still goes ahead.
        if ((file.getParentFile() != null)
                && (file.getParentFile().exists() == false)
                && (file.getParentFile().mkdirs() == false)) {
            if (log.isWarnEnabled()) {
                log.warn("Unable to create necessary directory structure for '"
                        + file.getParentFile().getAbsolutePath() + "'.");
            }
        }

        OutputStream outs = getJavaIoFactory().newFileOutputStream(file);
        
        try {
            // The whole string is encoded at once. An unknown charset name throws
            // UnsupportedEncodingException, an IOException, only after the stream has been opened.
            outs.write(contents.getBytes(charset));
        }
        finally {
            outs.close();
        }
    }
    
    protected String getDefaultCharsetName() {
        return "UTF-8";
    }
    
    public JavaIoFactory getJavaIoFactory() {
        return javaIoFactory;
    }

    public void setJavaIoFactory(JavaIoFactory javaIoFactory) {
        this.javaIoFactory = javaIoFactory;
    }
}
