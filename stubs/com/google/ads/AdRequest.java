/*
 * Stand-in for the ad SDK's request (ad services are not rebuilt here): a plain request that
 * AdView.loadAd takes.
 */
package com.google.ads;

public class AdRequest {
}
