/*
 * Holds an index and a heap value as two public, mutable integer fields.
 */
package com.pridalio.android.analytics.external.leaktest;

public class MemoryInfo {
    public int index; 
    public int heap;
}
