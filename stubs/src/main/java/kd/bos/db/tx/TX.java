// Stand-in for the platform's transactions: handles only; the in-memory store writes at once.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * Works the same as required() here; the platform's starts a new transaction apart from any
     * open one.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
