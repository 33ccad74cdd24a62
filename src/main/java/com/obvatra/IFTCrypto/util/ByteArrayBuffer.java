/*
 * Gathers a whole stream in memory by reading 4 KB chunks until read returns -1; getBuffer returns
 * a new copy of everything written so far.
 */
package com.obvatra.IFTCrypto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// 스트림 끝까지 읽은 응답 바이트를 모아 두는 버퍼
public class ByteArrayBuffer extends ByteArrayOutputStream {

    public void readFrom(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            write(buf, 0, len);
        }
    }

    public byte[] getBuffer() {
        return toByteArray();
    }
}
