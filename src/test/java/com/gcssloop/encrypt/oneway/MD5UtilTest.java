/*
 * Pins MD5Util's outputs: text and file digests are 32 lower-case hex characters with leading
 * zeros kept, while empty text, a missing file and a directory each give an empty string.
 */
package com.gcssloop.encrypt.oneway;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class MD5UtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void textDigestsAreLowercase32Hex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.md5("abc"));
        // This digest begins with eight zeros, so the hex conversion must keep leading zeros
        // instead of shortening the result.
        assertEquals("0000000018e6137ac2caab16074784a6", MD5Util.md5("jk8ssl"));
        assertEquals("187ef4436122d1cc2f40dc2b92f0eba0", MD5Util.md5("a", "b"));
        // A count of 2 gives a different digest from the plain one, while a count of 0 returns the
        // text unchanged.
        assertEquals("ec0405c5aef93e771cd80e0db180b88b", MD5Util.md5("abc", 2));
        assertEquals("abc", MD5Util.md5("abc", 0));
    }

    @Test
    public void emptyTextGivesEmpty() {
        assertEquals("", MD5Util.md5(""));
        assertEquals("", MD5Util.md5("", "salt"));
        assertEquals("", MD5Util.md5("", 3));
    }

    @Test
    public void fileDigestOrEmptyWhenMissing() throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), "jk8ssl".getBytes(StandardCharsets.UTF_8));
        // The file holds the same bytes as the text "jk8ssl" above, so it must give the same
        // digest.
        assertEquals("0000000018e6137ac2caab16074784a6", MD5Util.md5(file));
        assertEquals("", MD5Util.md5(new File(temp.getRoot(), "missing")));
        // A directory is treated like a missing file.
        assertEquals("", MD5Util.md5(temp.getRoot()));
    }
}
