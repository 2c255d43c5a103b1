/*
 * Stand-in for the maker's IO utility class: only the members this project calls, handing on to
 * commons-io and the JDK.
 */
package com.torrotix.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class IO {

    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    public static MessageDigest md5Digester() {
        try {
            return MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String readText(InputStream in, Charset cs) throws IOException {
        try {
            return IOUtils.toString(in, cs);
        }
        finally {
            in.close();
        }
    }

    public static Reader reader(String s) {
        return new StringReader(s);
    }

    public static BufferedReader buffer(Reader in) {
        return IOUtils.buffer(in);
    }

    public static BufferedInputStream openInput(File file) throws IOException {
        return IOUtils.buffer(FileUtils.openInputStream(file));
    }

    private IO() {
    }
}
