/*
 * Interface with a single getter that returns an acb video controller.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.internal.acb;

public abstract interface l
{
  public abstract acb getVideoController();
}
