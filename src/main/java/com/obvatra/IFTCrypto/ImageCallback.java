/*
 * Hands the raw bytes of a fetched image straight to the app.
 */
package com.obvatra.IFTCrypto;

// 이미지 요청 결과를 바로 받는 인터페이스
public interface ImageCallback {
    void onImageReceived(byte[] data);
}
