// Stand-in for the ads SDK's banner view: only used as a field type, never created.
package com.google.android.gms.ads;

public class AdView {
}
