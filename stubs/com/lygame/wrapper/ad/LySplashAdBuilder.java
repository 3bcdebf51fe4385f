// Stand-in for the Ly SDK (see stubs/com/lygame/wrapper/sdk/LySdk.java): only the members the app calls.
package com.lygame.wrapper.ad;

import android.view.ViewGroup;

public class LySplashAdBuilder {
    private final ViewGroup container;
    private final String adId;

    public LySplashAdBuilder(ViewGroup container, String adId) {
        this.container = container;
        this.adId = adId;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public String getAdId() {
        return adId;
    }
}
