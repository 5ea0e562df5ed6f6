package org.othermod;

/** Test data: targeted by another mod's mixin, never loaded. */
public class Unloaded {
    public int c() {
        return 3;
    }
}
