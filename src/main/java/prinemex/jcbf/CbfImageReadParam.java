package prinemex.jcbf;

import javax.imageio.ImageReadParam;

/**
 * {@link ImageReadParam} for {@link CbfImageReader}, adding control of the
 * temporary memory used while decoding.
 */
public class CbfImageReadParam extends ImageReadParam {
    /*
     * Fields.
     */

    private boolean minimizeMemoryUse;

    /*
     * Public instance methods.
     */

    /**
     * Sets whether data is decoded straight from the stream rather than from
     * a buffer holding all of it.
     * 
     * @param minimizeMemoryUse
     *            {@code true} to decode from the stream
     */
    public void setMinimizeMemoryUse(boolean minimizeMemoryUse) {
        this.minimizeMemoryUse = minimizeMemoryUse;
    }

    /**
     * Returns whether data is decoded straight from the stream; {@code false}
     * by default.
     * 
     * @return {@code true} to decode from the stream
     */
    public boolean shouldMinimizeMemoryUse() {
        return minimizeMemoryUse;
    }
}
