/*
 * Fixed set of five tier constants with ranks 0 to 4, each carrying active and secondary flags;
 * the private constructor makes these the only instances, so tiers can be compared by identity.
 */
package app.model.stage;

public class Tier {
    public final static Tier TIER_0 = new Tier(0, true, false);
    @Deprecated
    public final static Tier TIER_1 = new Tier(1, true, true);
    public final static Tier TIER_2 = new Tier(2, false, false);
    public final static Tier TIER_3 = new Tier(3, true, false);
    public final static Tier TIER_4 = new Tier(4, true, false);
    public final static Tier[] TIERS;

    public final int rank;
    public final boolean active;
    public final boolean secondary;

    static {
        // Each tier's index in TIERS equals its rank.
        TIERS = new Tier[]{
                TIER_0, TIER_1, TIER_2, TIER_3, TIER_4
        };
    }

    private Tier(int rank, boolean active, boolean secondary) {
        this.rank = rank;
        this.active = active;
        this.secondary = secondary;
    }
}
