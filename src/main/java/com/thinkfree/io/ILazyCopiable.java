/*
 * A binary that can be copied out lazily, in part, when its source may go away.
 */
package com.thinkfree.io;

public interface ILazyCopiable {

    boolean isCopy();

    RoBinary copyPartialBinary(int start, int size);
}
