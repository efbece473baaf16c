// Stand-in for iFlytek MSC's SpeechError (the vendor's Msc.jar is not served): an error of the speech engine.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
