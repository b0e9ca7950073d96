/*
 * Stand-in for the ads SDK's video controller type (an ad service, not rebuilt): only named as
 * the return type of com.google.android.gms.ads.mediation.l.
 */
package com.google.android.gms.internal;

public class acb {
}
