// Stand-in for the image picking library's look settings (the library is not on Maven Central); the stand-in picker shows the platform's pickers, so there is nothing to set.
package app.ui.param;

public class ThemeParams {
}
