/*
 * Writes the given color mode value straight into a Configuration's colorMode field.
 */
package app.dialog;

import android.content.res.Configuration;

public final class ConfigurationHelper {
 public static void setColorMode(Configuration conf, int colorMode) {
  conf.colorMode = colorMode;
 }
}
