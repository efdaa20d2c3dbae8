/*
 * Round-trips text with accented letters, Chinese characters and line separators through
 * FileUtility in UTF-16, into folders a/b that do not exist yet.
 */
package com.torrotix.air.agentrelay.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textRoundTripsInTheGivenCharsetIntoNewFolders() throws Exception {
        File file = new File(tmp.getRoot(), "a/b/relay.txt");
        String nl = System.lineSeparator();
        String text = "relais é ü" + nl + "中继" + nl;
        FileUtility util = new FileUtility();

        util.writeFile(file, text, "UTF-16");

        // Equality includes the trailing separator, so reading must keep line endings exactly as
        // written.
        assertEquals(text, util.readFile(file, "UTF-16"));
    }
}
