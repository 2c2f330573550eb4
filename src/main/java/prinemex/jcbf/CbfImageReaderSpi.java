package prinemex.jcbf;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * {@link ImageReaderSpi} that makes {@link CbfImageReader} known to Image I/O
 * for the format names {@code "cbf"} and {@code "CBF"} and the suffix
 * {@code "cbf"}. It is registered through
 * {@code META-INF/services/javax.imageio.spi.ImageReaderSpi}.
 */
public class CbfImageReaderSpi extends ImageReaderSpi {
    /*
     * Constants.
     */

    /**
     * The start of the first line of every CBF file, as the reader checks it.
     */
    private static final byte[] IDENTIFIER = "###CBF: VERSION"
            .getBytes(Charset.forName("US-ASCII"));

    /*
     * Constructors.
     */

    /**
     * Constructs a {@code CbfImageReaderSpi}.
     */
    public CbfImageReaderSpi() {
        super("prinemex", Version.ID, new String[] { "cbf", "CBF" },
                new String[] { "cbf" }, null, CbfImageReader.class.getName(),
                STANDARD_INPUT_TYPE, null, false, null, null, null, null,
                false, null, null, null, null);
    }

    /*
     * Public instance methods.
     */

    /**
     * Returns whether the source is an {@link ImageInputStream} that starts
     * with the CBF identifier {@code "###CBF: VERSION"}. The stream is left
     * where it was.
     * 
     * @param source
     *            the input to check
     * @return {@code true} if the reader can decode it
     */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream)) {
            return false;
        }

        ImageInputStream stream = (ImageInputStream) source;
        byte[] start = new byte[IDENTIFIER.length];

        stream.mark();
        try {
            stream.readFully(start);
        } catch (EOFException e) {
            return false;
        } finally {
            stream.reset();
        }

        return Arrays.equals(start, IDENTIFIER);
    }

    /**
     * Returns a new {@link CbfImageReader} constructed by this provider.
     * 
     * @param extension
     *            ignored
     * @return {@code CbfImageReader}
     */
    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new CbfImageReader(this);
    }

    /**
     * Returns a short description of this provider.
     * 
     * @param locale
     *            ignored; the description is in English
     * @return description
     */
    @Override
    public String getDescription(Locale locale) {
        return "CBF (Crystallographic Binary File) image reader";
    }
}
