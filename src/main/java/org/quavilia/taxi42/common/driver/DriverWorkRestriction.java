/*
 * Packs a driver's work blocks into an int mask, with bit 0 for self work, bit 1 for browsing
 * local distributed orders and bit 2 for auto accept. The constructor unpacks the mask into a
 * BitSet, the block... methods change single bits in place, and getRestrictionMask packs the bits
 * back into an int.
 */
package org.quavilia.taxi42.common.driver;

import java.util.BitSet;

public class DriverWorkRestriction {
    private static final int SELF_WORK_BLOCK_BIT = 0;
    private static final int BROWSE_LOCAL_DISTRIBUTED_ORDERS_BLOCK_BIT = 1;
    private static final int AUTO_ACCEPT_WORK_BLOCK_BIT = 2;

    private final BitSet bits;

    /**
     * The int is widened to a long before unpacking. For example, 5 sets bits 0 and 2, so self
     * work and auto accept are both blocked.
     */
    public DriverWorkRestriction(int value) {
        bits = BitSet.valueOf(new long[]{value});
    }

    public boolean selfWorkBlocked() {
        return bits.get(SELF_WORK_BLOCK_BIT);
    }

    public boolean autoAcceptWorkBlocked() {
        return bits.get(AUTO_ACCEPT_WORK_BLOCK_BIT);
    }

    public boolean browseLocalDistributedOrdersBlocked() {
        return bits.get(BROWSE_LOCAL_DISTRIBUTED_ORDERS_BLOCK_BIT);
    }

    public boolean ordinaryIntercityDistributedOrdersBlocked() {
        return bits.get(BROWSE_LOCAL_DISTRIBUTED_ORDERS_BLOCK_BIT);
    }

    public void blockSelfWork(boolean value) {
        bits.set(SELF_WORK_BLOCK_BIT, value);
    }

    public void blockAutoAcceptWork(boolean value) {
        bits.set(AUTO_ACCEPT_WORK_BLOCK_BIT, value);
    }

    public void blockBrowseLocalDistributedOrders(boolean value) {
        bits.set(BROWSE_LOCAL_DISTRIBUTED_ORDERS_BLOCK_BIT, value);
    }

    /**
     * toLongArray returns an empty array when no bit is set, which is why the length check is
     * needed; clearing every block therefore returns 0. Only the low 32 bits of the first word are
     * kept, which round-trips any int passed to the constructor.
     */
    public int getRestrictionMask() {
        long[] longs = bits.toLongArray();
        return longs.length == 0 ? 0 : (int)longs[0];
    }

}
