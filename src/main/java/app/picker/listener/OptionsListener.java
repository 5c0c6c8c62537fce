package app.picker.listener;

/**
 * Receives the positions confirmed in an options picker, one per level (0 for a level not shown).
 */
public interface OptionsListener {
    void onOptionsSelect(int options1, int options2, int options3);
}
