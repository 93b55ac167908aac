/*
 * A stream: the bytes stored under one name.
 */
package com.thinkfree.ole;

import com.thinkfree.io.RoBinary;

import java.io.InputStream;

public interface StreamEntry extends Entry {

    InputStream createInputStream();

    int getSize();

    RoBinary getBinary();

    void close();
}
