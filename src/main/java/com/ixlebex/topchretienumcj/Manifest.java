/*
 * Holds one permission-name string under a nested permission class.
 */
package com.ixlebex.topchretienumcj;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.topchretien.unmiraclechaquejour.permission.C2D_MESSAGE";
    }
}
