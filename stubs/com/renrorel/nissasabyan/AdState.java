package com.renrorel.nissasabyan;

/** Stand-in for the ad service: the states of an interstitial ad (InterstitialHelperBase.getState). */
public class AdState {
    public static final int IDLE = 0;
    public static final int SHOWING = 1;
    public static final int COMPLETED = 2;
    public static final int FAILED = 3;
}
