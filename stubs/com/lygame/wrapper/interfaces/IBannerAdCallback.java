// Stand-in for the Ly SDK (see stubs/com/lygame/wrapper/sdk/LySdk.java): only the members the app calls.
package com.lygame.wrapper.interfaces;

public interface IBannerAdCallback {
    void onAdClick();

    void onAdShow();
}
