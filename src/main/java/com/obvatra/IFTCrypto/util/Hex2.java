package com.obvatra.IFTCrypto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Hex2{
    /**
     * One shared codec serves every static call.
     */
    private static final HexCodec codec = new HexCodecImpl();

    /**
     * encode the input data producing a Hex encoded byte array.
     *
     * @param data the byte array to encode
     * @return a byte array containing the Hex encoded data.
     */
    public static byte[] encode(byte[] data)
    {
        return encode(data, 0, data.length);
    }

    /**
     * encode the input data producing a Hex encoded byte array.
     *
     * @return a byte array containing the Hex encoded data.
     */
    public static byte[] encode(byte[] data, int off, int length)
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try
        {
            codec.encode(data, off, length, bOut);
        }
        catch (IOException e)
        {
            // Turns the checked IOException into an unchecked one, so callers get a plain byte
            // array without a throws clause.
            throw new RuntimeException("exception encoding Hex string: " + e);
        }

        return bOut.toByteArray();
    }

    /**
     * Hex encode the byte data writing it to the given output stream.
     *
     * @param data the byte array to encode
     * @param out the output stream to use
     * @return the number of bytes produced.
     */
    public static int encode(byte[] data, OutputStream out) throws IOException
    {
        return codec.encode(data, 0, data.length, out);
    }

    /**
     * Hex encode the byte data writing it to the given output stream.
     *
     * @param data the byte array to encode
     * @param out the output stream to use
     * @return the number of bytes produced.
     */
    public static int encode(byte[] data, int off, int length, OutputStream out) throws IOException
    {
        return codec.encode(data, off, length, out);
    }

    /**
     * decode the Hex encoded input data. It is assumed the input data is valid.
     *
     * @param data
     * @return a byte array representing the decoded data.
     */
    public static byte[] decode(byte[] data)
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try
        {
            codec.decode(data, 0, data.length, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception decoding Hex string: " + e);
        }

        return bOut.toByteArray();
    }

    /**
     * decode the Hex encoded string data - whitespace will be ignored.
     *
     * @param data
     * @return a byte array representing the decoded data.
     */
    public static byte[] decode(String data)
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try
        {
            codec.decode(data, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception decoding Hex string: " + e);
        }

        return bOut.toByteArray();
    }

    /**
     * decode the Hex encoded string data writing it to the given output stream,
     * whitespace characters will be ignored.
     *
     * @param data the string to be decoded
     * @param out the output stream to use
     * @return the number of bytes produced.
     */
    public static int decode(String data, OutputStream out) throws IOException
    {
        return codec.decode(data, out);
    }
}
