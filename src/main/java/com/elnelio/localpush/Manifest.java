/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package com.elnelio.localpush;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.fg.precatus.permission.C2D_MESSAGE";
    }
}
