package com.obvatra.IFTCrypto.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Lowercase output. Decoding accepts either case.
 */
public class HexCodecImpl implements HexCodec {

    protected final byte digits[] ={ (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5',
            (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f' };
    /**
     * Indexed by character code, so only codes below 128 can be looked up.
     */
    protected final byte[] decodeTable = new byte[128];

    protected void initDecodeTable()
    {
        int i;

        for (i = 0; i< digits.length; i++)
        {
            decodeTable[digits[i]] = (byte)i;
        }

        // Uppercase letters share the values of the lowercase ones. 'C' and 'c' both give 12.
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }

    public HexCodecImpl()
    {
        initDecodeTable();
    }

    /**
     * encode the input data writing it to the given output stream.
     *
     * @return the number of bytes produced.
     */
    @Override
    public int encode(byte[] data, int off, int length, OutputStream out) throws IOException
    {
        // Example: 0x3C writes '3' then 'c'.
        for (int i = off; i < (off + length); i++)
        {
            int v = data[i] & 0xff;

            out.write(digits[(v >>> 4)]);
            out.write(digits[v & 0xf]);
        }

        return length * 2;
    }

    private boolean ignore(
            char    c)
    {
        return (c == '\n' || c =='\r' || c == '\t' || c == ' ');
    }

    /**
     * decode the Hex encoded byte data writing it to the given output stream,
     * whitespace characters will be ignored.
     *
     * @return the number of bytes produced.
     */
    @Override
    public int decode(byte[] data, int off, int length, OutputStream out) throws IOException
    {
        byte    b1, b2;
        int     outLen = 0;
        int     end = off + length;

        // Trailing whitespace is trimmed first so it cannot start a new digit pair.
        while (end > off)
        {
            if (!ignore((char)data[end - 1]))
            {
                break;
            }

            end--;
        }

        int i = off;
        while (i < end)
        {
            // Whitespace is skipped before each digit, so "3 c" decodes to 0x3C just like "3c".
            while (i < end && ignore((char)data[i]))
            {
                i++;
            }

            b1 = decodeTable[data[i++]];

            while (i < end && ignore((char)data[i]))
            {
                i++;
            }

            b2 = decodeTable[data[i++]];

            // The high digit goes in the upper nibble. OutputStream.write keeps only the low 8
            // bits.
            out.write((b1 << 4) | b2);

            outLen++;
        }

        return outLen;
    }


    /**
     * decode the Hex encoded string data writing it to the given output stream,
     * whitespace characters will be ignored.
     *
     * @return the number of bytes produced.
     */
    @Override
    public int decode(String data, OutputStream out) throws IOException
    {
        byte    b1, b2;
        int     length = 0;

        int end = data.length();

        while (end > 0)
        {
            if (!ignore(data.charAt(end - 1)))
            {
                break;
            }

            end--;
        }

        int i = 0;
        while (i < end)
        {
            while (i < end && ignore(data.charAt(i)))
            {
                i++;
            }

            b1 = decodeTable[data.charAt(i++)];

            while (i < end && ignore(data.charAt(i)))
            {
                i++;
            }

            b2 = decodeTable[data.charAt(i++)];

            out.write((b1 << 4) | b2);

            length++;
        }

        return length;
    }
}
