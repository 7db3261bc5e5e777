/*
 * Pairs a source key with a destination key, in that order.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.common.util.Pair;

public class MoKeyPair extends Pair<MOKey, MOKey> {
    public MoKeyPair(MOKey srcPsm, MOKey dstPsm) {
        super(srcPsm, dstPsm);
    }
}
