// Stand-in for the ads SDK's AdMob mediation adapter, which is not served here: only its class is
// named, as the key of an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
