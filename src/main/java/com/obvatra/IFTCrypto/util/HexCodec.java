package com.obvatra.IFTCrypto.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The encode and decode methods return the number of bytes written. Encoding writes two per input
 * byte.
 */
public interface HexCodec {

    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;
    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;
    /**
     * decode the Hex encoded byte data writing it to the given output stream,
     * whitespace characters will be ignored.
     *
     * @param data the string to be decoded
     * @param out the output stream to use
     * @return the number of bytes produced.
     */
    int decode(String data, OutputStream out) throws IOException;
}
