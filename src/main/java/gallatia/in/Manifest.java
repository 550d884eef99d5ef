/*
 * Holds the package-scoped name of the C2D_MESSAGE custom permission as a constant.
 */
package gallatia.in;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "gallatia.in.permission.C2D_MESSAGE";
    }
}
