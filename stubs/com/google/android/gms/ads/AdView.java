// Stand-in for the ad service's banner view (Google Mobile Ads), which is not rebuilt here:
// only the members the app calls, each doing nothing.
package com.google.android.gms.ads;

public class AdView {

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
