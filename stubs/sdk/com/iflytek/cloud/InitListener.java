// Stand-in for iFlytek MSC's InitListener (the vendor's Msc.jar with native engine is not served): engine start-up result.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
