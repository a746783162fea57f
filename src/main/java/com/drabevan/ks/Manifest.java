package com.drabevan.ks;

/**
 * Names the push message permission of the com.drabevan.lc package, not com.drabevan.ks.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.drabevan.lc.permission.C2D_MESSAGE";
    }
}
