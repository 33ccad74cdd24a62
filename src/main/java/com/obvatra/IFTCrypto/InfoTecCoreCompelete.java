/*
 * Receives engine progress updates and the final success flag with text.
 */
package com.obvatra.IFTCrypto;

// 앱이 구현하는 엔진 결과/진행 수신 인터페이스
public interface InfoTecCoreCompelete {
    void onRequestComplete(boolean success, String data);
    void onRequestProgress(int type, String data);
}
