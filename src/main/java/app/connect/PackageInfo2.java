/*
 * Immutable record of a package name, a hash, an int of flags and a trusted bit, read through
 * package-level getters.
 */
package app.connect;

public final class PackageInfo2 {
    private final String packageName;
    private final String hash;
    private final boolean trusted;
    private final int flags;

    /**
     * The third argument is discarded and the stored trusted flag comes last, so the two boolean
     * arguments are easy to swap; only the fifth is kept.
     */
    public PackageInfo2(
            String packageName,
            String hash,
            boolean ignored,
            int flags,
            boolean trusted
    ) {
        this.packageName = packageName;
        this.hash = hash;
        this.flags = flags;
        this.trusted = trusted;
    }

    final int getFlags() {
        return this.flags;
    }

    final String getHash() {
        return this.hash;
    }

    final String getPackageName() {
        return this.packageName;
    }

    final boolean isTrusted() {
        return this.trusted;
    }
}
