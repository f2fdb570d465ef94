/*
 * Binds native functions from the vsm library, which is loaded once when the class initializes.
 * newVsm returns a long that the other four methods take as vsm.
 */
package com.obsatec.streaming.vsm;

public class VsmImpl {
    static {
        System.loadLibrary("vsm");
    }

    public static native boolean start(long vsm, String uri, int startTime);
    public static native boolean stop(long vsm);
    public static native long newVsm(VsmMessageHandler messageHandler, String configPath);
    public static native int readTS(long vsm, byte[] buffer, int offset, int length);
    public static native void freeVsm(long vsm);

}
