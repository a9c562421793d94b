/*
 * Holds the custom permission names of this package as string constants for code to refer to.
 */
package net.evmebex.bokaiyun;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MIPUSH_RECEIVE = "net.evmebex.bokaiyun.permission.MIPUSH_RECEIVE";
        public static final java.lang.String C2D_MESSAGE = "net.evmebex.bokaiyun.permission.C2D_MESSAGE";
    }
}
