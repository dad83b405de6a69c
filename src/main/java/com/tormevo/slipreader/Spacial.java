package com.tormevo.slipreader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Special string helpers of the slip reader.
 */
public class Spacial {

    private static final String ENCODING_STRING = "ISO-8859-1";

    /**
     * Decodes a URL encoded slip. Each decoded character stands for one byte of the slip, so the
     * decoding uses ISO-8859-1 as Slip does.
     */
    public static String newURLDecode(String urlstring) throws UnsupportedEncodingException {
        return URLDecoder.decode(urlstring, ENCODING_STRING);
    }
}
