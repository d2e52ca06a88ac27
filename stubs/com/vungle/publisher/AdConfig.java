// Stand-in for the video ad network's global ad settings (Vungle).
package com.vungle.publisher;

public class AdConfig {

    private boolean incentivized;

    public void setIncentivized(boolean incentivized) {
        this.incentivized = incentivized;
    }
}
