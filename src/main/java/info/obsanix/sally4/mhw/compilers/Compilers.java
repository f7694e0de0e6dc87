package info.obsanix.sally4.mhw.compilers;

/**
 * The status of a compile is the compiler's: 0 when the file compiled, more when it had errors.
 */
public class Compilers {
    /**
     * The status of a file not compiled yet.
     */
    public static final int NOT_COMPILED = -1;
}
