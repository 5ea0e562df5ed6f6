package org.othermod;

/** Test data: a class another mod's mixin hooks. */
public class Target {
    public int a() {
        return 1;
    }

    public int b() {
        return a() + 1;
    }
}
