package com.torrotix.jdkfactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;

/**
 * Creates the java.io objects that file code uses, so that they can be replaced.
 */
public class JavaIoFactory {

    public FileReader newFileReader(File file) throws FileNotFoundException {
        return new FileReader(file);
    }

    public OutputStream newFileOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }
}
