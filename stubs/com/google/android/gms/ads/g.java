// Stand-in for the ads SDK's interstitial (obfuscated name g): only used as a field type.
package com.google.android.gms.ads;

public class g {
}
