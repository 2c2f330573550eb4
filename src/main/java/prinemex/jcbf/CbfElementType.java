package prinemex.jcbf;

import java.text.ParseException;

/**
 * Type of each element of CBF binary data, as named by the MIME mini-header
 * line {@code X-Binary-Element-Type}.
 */
public enum CbfElementType {
    /*
     * Constants.
     */

    /** {@code "unsigned 8-bit integer"}. */
    UNSIGNED_8_BIT_INTEGER("unsigned 8-bit integer", false),

    /** {@code "signed 8-bit integer"}. */
    SIGNED_8_BIT_INTEGER("signed 8-bit integer", true),

    /** {@code "unsigned 16-bit integer"}. */
    UNSIGNED_16_BIT_INTEGER("unsigned 16-bit integer", false),

    /** {@code "signed 16-bit integer"}. */
    SIGNED_16_BIT_INTEGER("signed 16-bit integer", true),

    /** {@code "unsigned 32-bit integer"}. */
    UNSIGNED_32_BIT_INTEGER("unsigned 32-bit integer", false),

    /** {@code "signed 32-bit integer"}. */
    SIGNED_32_BIT_INTEGER("signed 32-bit integer", true),

    /** {@code "signed 32-bit real IEEE"}. */
    SIGNED_32_BIT_REAL_IEEE("signed 32-bit real IEEE", true),

    /** {@code "signed 64-bit real IEEE"}. */
    SIGNED_64_BIT_REAL_IEEE("signed 64-bit real IEEE", true);

    /*
     * Fields.
     */

    private final String name;

    private final boolean signed;

    /*
     * Constructors.
     */

    private CbfElementType(String name, boolean signed) {
        this.name = name;
        this.signed = signed;
    }

    /*
     * Public static methods.
     */

    /**
     * Returns the element type of the given CBF name, such as
     * {@code "signed 32-bit integer"}.
     * 
     * @param name
     *            CBF element type name
     * @return the element type of that name
     * @throws ParseException
     *             if no element type has that name
     */
    public static CbfElementType parse(String name) throws ParseException {
        for (CbfElementType each : values()) {
            if (each.name.equals(name)) {
                return each;
            }
        }
        throw new ParseException("Unknown element type: " + name, 0);
    }

    /*
     * Public instance methods.
     */

    /**
     * Returns whether elements of this type can be negative.
     * 
     * @return {@code true} for the signed types
     */
    public boolean isSigned() {
        return signed;
    }
}
