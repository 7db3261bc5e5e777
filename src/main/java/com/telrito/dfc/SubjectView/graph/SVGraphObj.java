package com.telrito.dfc.SubjectView.graph;

import com.telrito.dfc.SubjectView.LockBase;

/**
 * An empty interface that only extends LockBase, declaring nothing itself.
 */
public interface SVGraphObj extends LockBase{
}
