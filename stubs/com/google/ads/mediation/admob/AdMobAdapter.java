// Stand-in for the AdMob mediation adapter: the app only names its class for the ad request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
