package app.client;

import com.google.android.gms.common.api.internal.h1_2;

/**
 * Base class for calls that declare the features they require.
 */
public abstract class FeatureTask extends h1_2 {

  /**
   * The int argument is passed unchanged to h1_2.
   */
  public FeatureTask(int p) {
    super(p);
  }

  public abstract boolean accepts(com.google.android.gms.common.api.internal.m0_2<?> task);

  /**
   * Returns the features this call requires on the given task.
   */
  public abstract com.google.android.gms.common.v_2[] getRequiredFeatures(
      com.google.android.gms.common.api.internal.m0_2<?> task);
}
