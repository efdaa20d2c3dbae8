package com.torrotix.jdkfactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Creates the java.io objects that file code uses, so that they can be replaced.
 */
public class JavaIoFactory {

    public FileReader newFileReader(File file, String charset) throws IOException {
        // Unknown charset names throw from Charset.forName, and a null name throws
        // IllegalArgumentException.
        return new FileReader(file, Charset.forName(charset));
    }

    public OutputStream newFileOutputStream(File file) throws FileNotFoundException {
        // Creates or truncates the file.
        return new FileOutputStream(file);
    }
}
