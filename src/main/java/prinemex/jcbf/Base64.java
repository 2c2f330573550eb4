package prinemex.jcbf;

/**
 * Base64 decoding of MIME mini-header values such as {@code Content-MD5}.
 */
class Base64 {
    /*
     * Constructors.
     */

    private Base64() {
    }

    /*
     * Static methods.
     */

    /**
     * Returns the bytes that the Base64 text stands for.
     * 
     * @throws IllegalArgumentException
     *             if the text is not Base64
     */
    static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
