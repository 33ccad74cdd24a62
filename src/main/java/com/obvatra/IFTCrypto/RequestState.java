/*
 * One mutable flag; InfoTecWeb gives each new bridge its own instance.
 */
package com.obvatra.IFTCrypto;

// 요청 완료 여부 (완료 후 콜백을 다시 부르지 않는다)
class RequestState {
    boolean done = false;
}
