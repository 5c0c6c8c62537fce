package app.model.stage;

/**
 * Stages of rank 0 to 10, where odd ranks are flagged and rank 10 exists both unflagged and
 * flagged.
 */
public class Stage {
    public static final Stage STAGE_0 = new Stage(0, false);
    public static final Stage STAGE_1_FLAGGED = new Stage(1, true);
    public static final Stage STAGE_2 = new Stage(2, false);
    public static final Stage STAGE_3_FLAGGED = new Stage(3, true);
    public static final Stage STAGE_4 = new Stage(4, false);
    public static final Stage STAGE_5_FLAGGED = new Stage(5, true);
    public static final Stage STAGE_6 = new Stage(6, false);
    public static final Stage STAGE_7_FLAGGED = new Stage(7, true);
    public static final Stage STAGE_8 = new Stage(8, false);
    public static final Stage STAGE_9_FLAGGED = new Stage(9, true);
    public static final Stage STAGE_10 = new Stage(10, false);
    public static final Stage STAGE_10_FLAGGED = new Stage(10, true);
    /**
     * Each entry's index equals its rank, except the last one: STAGE_10_FLAGGED sits at index 11.
     */
    public static final Stage[] STAGES;

    public final int rank;
    public final boolean flagged;

    static {
        STAGES = new Stage[]{
                STAGE_0, STAGE_1_FLAGGED, STAGE_2, STAGE_3_FLAGGED, STAGE_4, STAGE_5_FLAGGED,
                STAGE_6, STAGE_7_FLAGGED, STAGE_8, STAGE_9_FLAGGED, STAGE_10, STAGE_10_FLAGGED
        };
    }

    private Stage(int rank, boolean flagged) {
        this.rank = rank;
        this.flagged = flagged;
    }

    /**
     * Returns true if this stage has a lower rank than the other one, or the same rank
     * while being unflagged (STAGE_9_FLAGGED counts as unflagged here).
     *
     * @param other the stage to compare with
     * @return True if this stage precedes another
     */
    public boolean precedes(Stage other) {
        // Example: STAGE_2 precedes both STAGE_2 and STAGE_3_FLAGGED. STAGE_3_FLAGGED does not
        // precede itself, but STAGE_9_FLAGGED does.
        return this.rank < other.rank || ((!flagged || STAGE_9_FLAGGED == this) && this.rank == other.rank);
    }

    /**
     * For a flagged stage, returns the stage before it if that one is unflagged, else STAGE_0.
     * An unflagged stage returns itself.
     *
     * @return The stage preceding this one.
     */
    public Stage previous() {
        if (flagged) {
            // rank - 1 is never negative because the lowest flagged rank is 1. For
            // STAGE_10_FLAGGED this finds STAGE_9_FLAGGED, which is flagged, so the result is
            // STAGE_0.
            Stage previous = STAGES[rank - 1];
            if (!previous.flagged) {
                return previous;
            } else {
                return STAGE_0;
            }
        } else {
            return this;
        }
    }

    /**
     * For an unflagged stage, returns the next entry of STAGES. A flagged stage returns itself.
     *
     * @return The stage after this one.
     */
    public Stage next() {
        if (!flagged) {
            // Every unflagged rank has an entry at rank + 1. For STAGE_10, index 11 is
            // STAGE_10_FLAGGED.
            return STAGES[rank + 1];
        } else {
            return this;
        }
    }
}
