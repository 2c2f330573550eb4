package prinemex.jcbf;

import java.text.ParseException;

/**
 * Compression of CBF binary data, as named by the {@code conversions}
 * parameter of the MIME mini-header line {@code Content-Type}.
 */
public enum CbfCompression {
    /*
     * Constants.
     */

    /** {@code "x-CBF_NONE"}: elements stored as they are. */
    NONE("x-CBF_NONE"),

    /** {@code "x-CBF_BYTE_OFFSET"}: each element stored as its difference from the one before. */
    BYTE_OFFSET("x-CBF_BYTE_OFFSET");

    /*
     * Fields.
     */

    private final String name;

    /*
     * Constructors.
     */

    private CbfCompression(String name) {
        this.name = name;
    }

    /*
     * Public static methods.
     */

    /**
     * Returns the compression of the given CBF name, such as
     * {@code "x-CBF_BYTE_OFFSET"}.
     * 
     * @param name
     *            CBF conversions name
     * @return the compression of that name
     * @throws ParseException
     *             if no supported compression has that name
     */
    public static CbfCompression parse(String name) throws ParseException {
        for (CbfCompression each : values()) {
            if (each.name.equals(name)) {
                return each;
            }
        }
        throw new ParseException("Unsupported compression: " + name, 0);
    }

    /*
     * Public instance methods.
     */

    /**
     * Returns whether data of the given element type can be stored with this
     * compression. Byte-offset data sums integer differences, so it holds
     * integer types only.
     * 
     * @param elementType
     *            element type of the data
     * @return {@code true} if this compression can hold that type
     */
    public boolean compatibleWith(CbfElementType elementType) {
        if (this == BYTE_OFFSET) {
            return elementType != CbfElementType.SIGNED_32_BIT_REAL_IEEE
                    && elementType != CbfElementType.SIGNED_64_BIT_REAL_IEEE;
        }
        return true;
    }
}
