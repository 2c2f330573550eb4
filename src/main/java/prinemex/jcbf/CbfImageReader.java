/*
 * Decodes CBF files as a single-image Java Image I/O reader. The text header is parsed on first
 * demand (any size, type or metadata query) into a cached CbfMetadata, consuming the stream up to
 * the first binary byte; setInput drops that cache so the next query parses the new input. read
 * relies on this order: it takes the current stream position as the start of the data, wraps the
 * data as an in-memory array or a stream view, optionally checks the MIME MD5, and decodes
 * uncompressed or byte-offset elements in file order into one band of the destination raster.
 * Header values pass through small static helpers that trim and split on a fixed separator set.
 */
package prinemex.jcbf;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * {@link ImageReader} implementation for CBF files. The following decodes CBF
 * images in the current directory and prints image and metadata information:
 * 
 * <pre>
 * {@code
 * 
 * Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("cbf");
 * assert readers.hasNext();
 * 
 * ImageReader reader = readers.next();
 * 
 * for (String file : new File(".").list()) {
 *     if (file.endsWith(".cbf")) {
 *         ImageInputStream stream = ImageIO.createImageInputStream(new File(
 *                 file));
 *         reader.setInput(stream);
 * 
 *         System.out.format("Filename: %s\n", file);
 *         System.out.format("Image Type: %s\n", reader.getRawImageType(0));
 *         System.out.format("Image Width: %s\n", reader.getWidth(0));
 *         System.out.format("Image Height: %s\n", reader.getHeight(0));
 * 
 *         CbfImageReadParam param = (CbfImageReadParam) reader
 *                 .getDefaultReadParam();
 *         param.setMinimizeMemoryUse(true);
 *         BufferedImage image = reader.read(0, param);
 * 
 *         CbfMetadata metadata = (CbfMetadata) reader.getImageMetadata(0);
 * 
 *         System.out.format("Detector: %s\n", metadata.getHeaderDetector());
 *         System.out.format("Date: %s\n", metadata.getHeaderDate());
 *         System.out.println();
 * 
 *         image.flush();
 *         stream.close();
 *     }
 * }
 * 
 * reader.dispose();
 * }
 * </pre>
 * 
 * This {@code ImageReader} supports streaming CBF data large enough to require
 * {@code long} values to index; MIME header Base64 and MD5-related processing
 * is not possible in this case, however, and so always disabled.
 */
public class CbfImageReader extends ImageReader {
    /*
     * Constants.
     */

    private static final String QUOTE_CHARACTERS = "'\"";

    /**
     * Code points of the single and double quote characters, used by trimQuotes to strip quoting
     * from both ends of a header value; the static block right after sorts the array in place, so
     * any lookup into it sees ascending order.
     */
    private static final int[] QUOTE_CODE_POINTS = toCodePoints(QUOTE_CHARACTERS);

    static {
        // Static initializers run in textual order, so this sort happens after the array is
        // assigned and before any method of the class can use it.
        Arrays.sort(QUOTE_CODE_POINTS);
    }

    /**
     * Characters treated as filler in header values: space, hash, equals, colon, comma and both
     * parentheses. They are trimmed from value ends and also act as token separators when a value
     * is split.
     */
    private static final String PILATUS_SPACE_CHARACTERS = " #=:,()";

    private static final int[] PILATUS_SPACE_CODE_POINTS = toCodePoints(PILATUS_SPACE_CHARACTERS);

    static {
        Arrays.sort(PILATUS_SPACE_CODE_POINTS);
    }

    /**
     * Wraps the filler characters in brackets to make a single-character class, giving the regex [
     * #=:,()]; none of these characters is special inside a class, so no escaping is needed.
     */
    private static final Pattern PILATUS_SPACE = Pattern
            .compile("[" + PILATUS_SPACE_CHARACTERS + "]");

    /**
     * One or more filler characters in a row form a single split point. For example "0.172 m x
     * 0.172 m" splits into 0.172, m, x, 0.172, m, and "(1231.50, 1263.50) pixels" after trimming
     * splits into 1231.50, 1263.50, pixels.
     */
    private static final Pattern PILATUS_SPACE_SPLIT = Pattern
            .compile(PILATUS_SPACE.pattern() + "+");

    /**
     * Matches a trimmed header line of a hash, spaces, a word key and at least one filler
     * character, with the rest as the value. For example "# Exposure_time 0.0995 s" gives key
     * Exposure_time and value "0.0995 s"; the greedy filler run leaves no leading separators in
     * the value.
     */
    private static final Pattern PILATUS_KEY_VALUE = Pattern
            .compile("^# +([a-zA-Z0-9_]+)" + PILATUS_SPACE.pattern() + "+(.*)");

    /**
     * A date line starts with four digits and a slash or dash. Such a line never matches
     * PILATUS_KEY_VALUE, because after any run of leading digits taken as a key the next character
     * is a slash or dash, neither of which is a filler character, so the key/value match fails and
     * this pattern is tried next.
     */
    private static final Pattern PILATUS_DATE = Pattern
            .compile("^# +(\\d{4}[/-].+)");

    /**
     * Prefixes a header convention must start with; a convention matching none of them makes
     * header parsing fail, while one matching a prefix but absent from HEADER_CONVENTIONS only
     * raises a warning (for example a hypothetical PILATUS_1.7).
     */
    private static final String[] HEADER_CONVENTION_MAJORS = { "SLS_1.",
            "PILATUS_1." };

    private static final String[] HEADER_CONVENTIONS = { "SLS_1.0", "SLS_1.1",
            "SLS_1.2", "PILATUS_1.0", "PILATUS_1.1", "PILATUS_1.2" };

    static {
        // Arrays.binarySearch in readMetadataHeader gives defined results only on a sorted array,
        // so the list is sorted once here.
        Arrays.sort(HEADER_CONVENTIONS);
    }

    /*
     * Fields.
     */

    private CbfMetadata metadata;

    /*
     * Constructors.
     */

    /**
     * Constructs a {@code CbfImageReader} given the {@link ImageReaderSpi} that
     * is constructing this object (can be {@code null}).
     * 
     * @param originatingProvider
     *            {@code ImageReaderSpi} constructing this object
     */
    public CbfImageReader(ImageReaderSpi originatingProvider) {
        // Only records the provider; no input or metadata exists yet, so the metadata field stays
        // null until the first query after setInput.
        super(originatingProvider);
    }

    /*
     * Public instance methods.
     */

    /**
     * Returns 1 to indicate that only a single image is supported.
     * 
     * @param allowSearch
     *            ignored
     * @return the number 1
     */
    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        // Answered without touching the input, so it works even before setInput; every indexed
        // method enforces the same single index 0 through checkIndex.
        return 1;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * The width of the image is given by
     * {@link CbfMetadata#getDataWidth() width of the fastest changing
     * dimension}.
     */
    @Override
    public int getWidth(int imageIndex) throws IOException {
        // The index is checked before getMetadata so a bad index fails with
        // IndexOutOfBoundsException without consuming any header text from the stream.
        checkIndex(imageIndex);

        // On the first query after setInput this triggers the whole header parse; later calls
        // return the cached value from X-Binary-Size-Fastest-Dimension.
        return getMetadata().getDataWidth();
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * The height of the image is given by
     * {@link CbfMetadata#getDataHeight() width of the second dimension}.
     */
    @Override
    public int getHeight(int imageIndex) throws IOException {
        checkIndex(imageIndex);

        // Same lazy path as getWidth, reading the X-Binary-Size-Second-Dimension value.
        return getMetadata().getDataHeight();
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Based on the CBF data element type {@code TYPE}, returns one of several
     * possible BUFFERED_IMAGE_* types or standard interleaved types with one
     * sample per pixel:
     *
     * <dl>
     *
     * <dt>{@code UNSIGNED_8_BIT_INTEGER}</dt>
     *
     * <dd>The {@link ImageTypeSpecifier} for
     * {@link BufferedImage#TYPE_BYTE_GRAY}</dd>
     *
     * <dt>{@code SIGNED_8_BIT_INTEGER}</dt>
     *
     * <dd>{@code ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_SHORT, true)}</dd>
     *
     * <dt>{@code UNSIGNED_16_BIT_INTEGER}</dt>
     *
     * <dd>The {@code ImageTypeSpecifier} for
     * {@link BufferedImage#TYPE_USHORT_GRAY}</dd>
     *
     * <dt>{@code SIGNED_16_BIT_INTEGER}</dt>
     *
     * <dd>{@code ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_SHORT, true)}</dd>
     *
     * <dt>{@code UNSIGNED_32_BIT_INTEGER}</dt>
     *
     * <dd>{@link ImageTypeSpecifier#createInterleaved(
     * java.awt.color.ColorSpace, int[], int, boolean, boolean)} with a
     * {@code ColorSpace} of {@link ColorSpace#CS_GRAY}, a {@code bandOffsets}
     * of {@code new int[] { 0 }}, and {@code dataType} values of
     * {@link DataBuffer#TYPE_FLOAT} then {@link DataBuffer#TYPE_INT} (capped
     * at the maximum {@code int} value for pixel values larger than this)</dd>
     *
     * <dt>{@code SIGNED_32_BIT_INTEGER}</dt>
     *
     * <dd>{@link ImageTypeSpecifier#createInterleaved(
     * java.awt.color.ColorSpace, int[], int, boolean, boolean)} with a
     * {@code ColorSpace} of {@link ColorSpace#CS_GRAY}, a {@code bandOffsets}
     * of {@code new int[] { 0 }}, and {@code dataType} values of
     * {@link DataBuffer#TYPE_INT} then {@link DataBuffer#TYPE_FLOAT}</dd>
     *
     * <dt>{@code SIGNED_32_BIT_REAL_IEEE}</dt>
     *
     * <dd>{@link ImageTypeSpecifier#createInterleaved(
     * java.awt.color.ColorSpace, int[], int, boolean, boolean)} with a
     * {@code ColorSpace} of {@link ColorSpace#CS_GRAY}, a {@code bandOffsets}
     * of {@code new int[] { 0 }}, and a {@code dataType} of
     * {@link DataBuffer#TYPE_FLOAT}</dd>
     *
     * <dt>{@code SIGNED_64_BIT_REAL_IEEE}</dt>
     *
     * <dd>{@link ImageTypeSpecifier#createInterleaved(
     * java.awt.color.ColorSpace, int[], int, boolean, boolean)} with a
     * {@code ColorSpace} of {@link ColorSpace#CS_GRAY}, a {@code bandOffsets}
     * of {@code new int[] { 0 }}, and a {@code dataType} of
     * {@link DataBuffer#TYPE_DOUBLE}</dd>
     *
     * </dl>
     *
     * <p>
     * If {@code TYPE} is {@code SIGNED_32_BIT_INTEGER}, then {@code TYPE_INT}
     * is preferred to {@code TYPE_FLOAT}; if {@code TYPE} is
     * {@code UNSIGNED_32_BIT_INTEGER}, then {@code TYPE_FLOAT} is preferred.
     * With {@code TYPE_INT} for {@code UNSIGNED_32_BIT_INTEGER}, any pixel
     * value greater than {@code Integer.MAX_VALUE} is capped to
     * {@code Integer.MAX_VALUE}.
     *
     * </p>
     * <p>
     * This set represents all of the possible data types, in terms of number of
     * bits and integer versus real interpretation, that a CBF image being
     * primarly for grayscale but possibly containing color information intended
     * for intentional or accidental viewing may have. Other datatypes are
     * conceivably possible to add support for if necessary for an application.
     * 
     * </p>
     *
     * {@inheritDoc}
     */
    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex)
            throws IOException {
        checkIndex(imageIndex);

        // The order of entries matters: ImageReader.getRawImageType and getDestination without an
        // explicit destination type both take the first specifier, so it becomes the raw type and
        // the default destination layout for read.
        List<ImageTypeSpecifier> result = new ArrayList<ImageTypeSpecifier>();
        CbfElementType elementType = getMetadata().getDataElementType();

        switch (elementType) {
        case UNSIGNED_8_BIT_INTEGER:
            result.add(ImageTypeSpecifier
                    .createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY));
            break;
        case SIGNED_8_BIT_INTEGER:
            // DataBuffer has no signed byte storage, so signed 8-bit samples are widened into
            // signed 16-bit short storage; a sample of -5 is stored as -5 rather than wrapping to
            // 251.
            result.add(
                    ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_SHORT, true));
            break;
        case UNSIGNED_16_BIT_INTEGER:
            result.add(ImageTypeSpecifier
                    .createFromBufferedImageType(BufferedImage.TYPE_USHORT_GRAY));
            break;
        case SIGNED_16_BIT_INTEGER:
            result.add(
                    ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_SHORT, true));
            break;
        case UNSIGNED_32_BIT_INTEGER:
            // Float is listed first because it covers the whole unsigned 32-bit range
            // approximately (above 2^24 not every integer is exact); the int alternative is exact
            // up to Integer.MAX_VALUE, and read caps larger samples with a warning.
            result.add(ImageTypeSpecifier
                    .createInterleaved(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                            new int[] { 0 }, DataBuffer.TYPE_FLOAT, false, false));
            result.add(ImageTypeSpecifier
                    .createInterleaved(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                            new int[] { 0 }, DataBuffer.TYPE_INT, false, false));
            break;
        case SIGNED_32_BIT_INTEGER:
            // Int is listed first because every signed 32-bit sample fits exactly; float is
            // offered as a second choice for callers who request it through the read parameter.
            result.add(ImageTypeSpecifier
                    .createInterleaved(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                            new int[] { 0 }, DataBuffer.TYPE_INT, false, false));
            result.add(ImageTypeSpecifier
                    .createInterleaved(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                            new int[] { 0 }, DataBuffer.TYPE_FLOAT, false, false));
            break;
        case SIGNED_32_BIT_REAL_IEEE:
            result.add(ImageTypeSpecifier
                    .createInterleaved(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                            new int[] { 0 }, DataBuffer.TYPE_FLOAT, false, false));
            break;
        case SIGNED_64_BIT_REAL_IEEE:
            result.add(ImageTypeSpecifier
                    .createInterleaved(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                            new int[] { 0 }, DataBuffer.TYPE_DOUBLE, false, false));
            break;
        default:
            // Reached only for an element type constant not handled by the cases above; read has
            // the same guard in its uncompressed branch.
            throw new RuntimeException("Bug; element type: " + elementType);
        }

        return result.iterator();
    }

    /**
     * Returns {@code null}. CBF does not have stream metadata.
     * 
     * @return {@code null}
     */
    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        return null;
    }

    /**
     * Returns a {@link CbfMetadata}.
     * 
     * @return {@code CbfMetadata}; intended to be cast to this type
     */
    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkIndex(imageIndex);

        // Returns the cached object itself, so every caller sees the same instance until setInput
        // clears the cache.
        return getMetadata();
    }

    /**
     * Returns a {@link CbfImageReadParam}.
     * <p>
     * 
     * @return {@code CbfImageReadParam}, for controlling temporary memory use
     */
    @Override
    public ImageReadParam getDefaultReadParam() {
        // A fresh parameter object on each call, so settings one caller makes never leak into
        // another caller's defaults.
        return new CbfImageReadParam();
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * The resulting image has the {@link ImageTypeSpecifier} that
     * {@link #getRawImageType(int)} returns for it.
     *
     * <p>
     * Note that this method should be called only once for each image in the
     * file stream. There is at this time no support for recomputing the MD5
     * digest of a file (say, for the case of reusing an
     * {@code ImageInputStream}), necessary if a MIME header containing an MD5
     * digest is present, each time the file is decoded. Each file should be
     * re-set using {@link #setInput} between calls.
     *
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam irparam)
            throws IOException {
        /*
         * Intialize.
         */

        checkIndex(imageIndex);

        // Clears any abort left from an earlier read; otherwise the first abortRequested check in
        // the row loop would stop this read at once.
        this.clearAbortRequest();

        // From here each path ends in processReadAborted, processImageComplete or an exception, so
        // listeners always see a matching end event.
        this.processImageStarted(imageIndex);

        // A null parameter behaves like the default one, which leaves minimizeMemoryUse false and
        // buffers the whole data block in memory.
        ImageReadParam param = (irparam == null) ? getDefaultReadParam()
                : irparam;

        boolean minimizeMemoryUse = false;
        // Only a CbfImageReadParam carries the memory setting; a plain ImageReadParam from
        // elsewhere keeps the buffered path.
        if (param instanceof CbfImageReadParam) {
            minimizeMemoryUse = ((CbfImageReadParam) param)
                    .shouldMinimizeMemoryUse();
        }

        // These calls make sure the header has been parsed before the stream position is taken
        // below, since parsing is what moves the stream to the first data byte.
        int srcWidth = this.getWidth(imageIndex);
        int srcHeight = this.getHeight(imageIndex);

        // getDestination uses the parameter's destination image or type when set, and otherwise
        // allocates an image of the first specifier from getImageTypes with the source size.
        BufferedImage dstImage = this.getDestination(param,
                this.getImageTypes(imageIndex), srcWidth, srcHeight);

        Rectangle srcRegion = new Rectangle();
        Rectangle dstRegion = new Rectangle();

        // computeRegions clips the requested source region to the image, applies subsampling and
        // destination offset, and fills both rectangles in place; an empty result makes it throw.
        computeRegions(param, srcWidth, srcHeight, dstImage, srcRegion,
                dstRegion);

        // Bounds are inclusive: a region with x 10 and width 5 gives srcRegionMaxX 14, so the
        // loops compare with greater-than rather than greater-or-equal.
        int srcRegionMinX = srcRegion.x;
        int srcRegionMinY = srcRegion.y;
        int srcRegionMaxX = srcRegion.x + srcRegion.width - 1;
        int srcRegionMaxY = srcRegion.y + srcRegion.height - 1;

        int dstRegionMinX = dstRegion.x;
        int dstRegionMinY = dstRegion.y;
        int dstRegionMaxX = dstRegion.x + dstRegion.width - 1;

        int srcXSubsamp = param.getSourceXSubsampling();
        int srcYSubsamp = param.getSourceYSubsampling();

        // The destination data type decides how unsigned 32-bit samples are stored: as float, or
        // as int capped at Integer.MAX_VALUE.
        int dstDataType = dstImage.getSampleModel().getDataType();

        // The source always has one band; this rejects parameters whose source or destination band
        // lists do not fit one source band and the destination's band count.
        checkReadParamBandSettings(param, 1, dstImage.getSampleModel()
                .getNumBands());

        int[] dstBands = param.getDestinationBands();
        // Only the first destination band is written; with no band list the single sample goes to
        // band 0.
        int dstBand = (dstBands == null) ? 0 : dstBands[0];

        WritableRaster dstRaster = dstImage.getRaster();

        CbfMetadata mdata = this.getMetadata();

        // Throws IllegalStateException when no input is set, so every use below can rely on a
        // stream.
        ImageInputStream stream = this.getNonNullInput();

        /*
         * Prepare for mark/reset/MD5 digest if necessary for MIME header MD5.
         */

        long streamStartOfData = stream.getStreamPosition();

        // The mark sits at the first data byte, just after the four-byte marker read by
        // readMetadataMimeMiniHeader, so the later reset can reread exactly the decoded data for
        // the deferred MD5 check. The position is only right for the first read after the header
        // is parsed, since nothing seeks back afterwards.
        stream.mark();

        byte[] dataArray = null;
        // A zero size sends decoding to the stream path below, since there is no byte count to
        // buffer.
        int dataSize = mdata.getDataSize();
        MessageDigest md5Digest = null;
        byte[] expectedMd5 = mdata.getDataMd5();
        byte[] actualMd5 = null;
        // A digest is prepared only when the header supplied Content-MD5; if the platform lacks
        // MD5 the reader warns and decodes without checking.
        if (expectedMd5 != null) {
            try {
                md5Digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                this.processWarningOccurred("Failed to find MD5 algorithm for"
                        + " data MD5 digest calculation");
            }
        }

        /*
         * Create abstraction for data access (one of potentially several types,
         * depending on data size and memory footprint preferences). Check
         * against MIME header MD5.
         */

        CbfData data;

        // The stream path decodes directly from the input with no full copy; the array path reads
        // exactly dataSize bytes first, which also lets the MD5 be checked before any pixel is
        // written.
        if (minimizeMemoryUse || dataSize == 0) {
            data = new ImageInputStreamCbfData(stream);
        } else {
            // readBytes loops until dataSize bytes are in hand and throws EOFException if the
            // stream ends sooner.
            dataArray = readBytes(stream, dataSize);

            data = new ByteArrayCbfData(dataArray);
        }

        /*
         * Check data MD5 immediately while available and not messed with.
         */

        if (dataArray != null && md5Digest != null) {
            // The digest covers the whole buffered block, including bytes outside the requested
            // region, so a mismatch rejects the image even for a partial read.
            md5Digest.update(dataArray, 0, dataArray.length);

            actualMd5 = md5Digest.digest();

            if (!MessageDigest.isEqual(expectedMd5, actualMd5)) {
                throw new IIOException("MIME header MD5 does not match data");
            }
        }

        /*
         * Decode into destination in one of two ways, depending on data
         * compression.
         */

        data.order(mdata.getDataElementByteOrder());

        // True only when the clipped region equals the full image; subsampling is not considered.
        // The element count check and the deferred MD5 check run only in this case, because the
        // loops can stop early once past a smaller region.
        boolean readEntireImage = srcRegion.width == srcWidth
                && srcRegion.height == srcHeight;

        // Progress is reported about every hundredth row; with srcRegionMaxY 999 this is every 10
        // rows, and for fewer than 200 rows the division gives 0 or 1, so the floor of 1 avoids a
        // modulo by zero.
        int progressMinor = Math.max(1, (srcRegionMaxY + 1) / 100);

        CbfElementType elementType = mdata.getDataElementType();
        // Drives the 32-bit masking of running sums in the byte-offset branch.
        boolean unsigned = !elementType.isSigned();

        // Uncompressed data is consumed strictly in file order, one element per source pixel, so
        // every element up to the end of the region is either read or skipped to keep the data
        // position aligned.
        if (mdata.getDataCompression().equals(CbfCompression.NONE)) {
            // A long counter, so images with more elements than an int can hold are still counted
            // correctly.
            long elementCount = 0;

            int dstX;
            // dstY advances whenever a stored sample pushes dstX past dstRegionMaxX; dstX itself
            // is reset only at the start of each source row.
            int dstY = dstRegionMinY;

            int srcX;
            int srcXSubsampCount;
            int srcYSubsampCount = 0;
            boolean shouldSet;

            for (int srcY = 0; srcY < srcHeight; srcY++) {
                // Abort is checked once per source row; the partly filled image is returned and
                // listeners get processReadAborted instead of processImageComplete.
                if (this.abortRequested()) {
                    this.processReadAborted();
                    return dstImage;
                }

                if (srcY % progressMinor == 0) {
                    this.processImageProgress((float) srcY
                            / (srcRegionMaxY + 1) * 100);
                }

                // The row phase counter starts counting at the row after srcRegionMinY and a row
                // is kept when it is 0. With srcRegionMinY 2 and subsampling 3: row 2 stays 0 and
                // is kept, rows 3 and 4 give 1 and 2, row 5 wraps to 0 and is kept, so rows 2, 5,
                // 8 and so on are used.
                if (srcYSubsamp != 1 && srcY > srcRegionMinY
                        && srcY <= srcRegionMaxY) {
                    srcYSubsampCount++;

                    if (srcYSubsampCount == srcYSubsamp) {
                        srcYSubsampCount = 0;
                    }
                }

                dstX = dstRegionMinX;
                srcXSubsampCount = 0;

                for (srcX = 0; srcX < srcWidth; srcX++) {
                    // Same phase counting across columns. With srcRegionMinX 0 and subsampling 2,
                    // column 0 is kept, column 1 gives 1, column 2 wraps to 0 and is kept.
                    if (srcXSubsamp != 1 && srcX > srcRegionMinX
                            && srcX <= srcRegionMaxX) {
                        srcXSubsampCount++;

                        if (srcXSubsampCount == srcXSubsamp) {
                            srcXSubsampCount = 0;
                        }
                    }

                    // A pixel is written only when both phase counters are 0 and it lies inside
                    // the region; counters before the region start stay 0, which is why the
                    // contains test is still needed.
                    shouldSet = srcXSubsampCount == 0 && srcYSubsampCount == 0
                            && srcRegion.contains(srcX, srcY);

                    // Once a row below the region reaches a column right of it, no later element
                    // can be set, so both loop variables are pushed to their limits to end the
                    // decode. With a region spanning the full width srcX never exceeds
                    // srcRegionMaxX, so the remaining rows are still read through.
                    if (!shouldSet && srcX > srcRegionMaxX
                            && srcY > srcRegionMaxY) {
                        srcX = srcWidth;
                        srcY = srcHeight;
                        break;
                    }

                    // Each case either reads and stores one element of the type's width or skips
                    // that many bytes, so the data position stays aligned whichever elements are
                    // kept.
                    switch (elementType) {
                    case UNSIGNED_8_BIT_INTEGER:
                        if (shouldSet) {
                            dstRaster.setSample(dstX, dstY, dstBand,
                                    data.getUbyte());
                            // Once the last column of a destination row is written, the next
                            // stored sample belongs to the following destination row.
                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        } else {
                            // Skipped elements still consume their bytes, since uncompressed
                            // elements are located only by their order in the data.
                            data.skipBytes(1);
                        }
                        break;
                    case SIGNED_8_BIT_INTEGER:
                        if (shouldSet) {
                            dstRaster.setSample(dstX, dstY, dstBand,
                                    data.getByte());
                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        } else {
                            data.skipBytes(1);
                        }
                        break;
                    case UNSIGNED_16_BIT_INTEGER:
                        if (shouldSet) {
                            dstRaster.setSample(dstX, dstY, dstBand,
                                    data.getUshort());
                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        } else {
                            data.skipBytes(2);
                        }
                        break;
                    case SIGNED_16_BIT_INTEGER:
                        if (shouldSet) {
                            dstRaster.setSample(dstX, dstY, dstBand,
                                    data.getShort());
                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        } else {
                            data.skipBytes(2);
                        }
                        break;
                    case UNSIGNED_32_BIT_INTEGER:
                        if (shouldSet) {
                            // The unsigned value arrives as a long; a long argument resolves to
                            // the float overload of setSample, so on a float destination it is
                            // rounded to the nearest float.
                            long value = data.getUint();
                            if (dstDataType == DataBuffer.TYPE_FLOAT) {
                                dstRaster.setSample(dstX, dstY, dstBand, value);
                            } else {
                                // On an int destination values above Integer.MAX_VALUE are clamped
                                // and warned about once per pixel: 3000000000 is stored as
                                // 2147483647.
                                if (value <= Integer.MAX_VALUE) {
                                    dstRaster.setSample(dstX, dstY, dstBand,
                                            (int) value);
                                } else {
                                    dstRaster.setSample(dstX, dstY, dstBand,
                                            Integer.MAX_VALUE);
                                    this.processWarningOccurred("Decoded pixel"
                                            + " value " + value
                                            + " capped to " + Integer.MAX_VALUE
                                            + " to fit in signed 32-bit"
                                            + " integer range");
                                }
                            }
                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        } else {
                            data.skipBytes(4);
                        }
                        break;
                    case SIGNED_32_BIT_INTEGER:
                        if (shouldSet) {
                            dstRaster.setSample(dstX, dstY, dstBand,
                                    data.getInt());
                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        } else {
                            data.skipBytes(4);
                        }
                        break;
                    case SIGNED_32_BIT_REAL_IEEE:
                        if (shouldSet) {
                            dstRaster.setSample(dstX, dstY, dstBand,
                                    data.getFloat());
                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        } else {
                            data.skipBytes(4);
                        }
                        break;
                    case SIGNED_64_BIT_REAL_IEEE:
                        if (shouldSet) {
                            dstRaster.setSample(dstX, dstY, dstBand,
                                    data.getDouble());
                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        } else {
                            data.skipBytes(8);
                        }
                        break;
                    default:
                        throw new RuntimeException("Bug; element type: "
                                + elementType);
                    }

                    // Counts every element visited, stored or skipped, so a full read can be
                    // compared with the header's element count.
                    elementCount++;
                }
            }

            // A mismatch means the header's X-Binary-Number-of-Elements disagrees with width times
            // height; only a full read visits every element, so partial reads skip this check.
            if (readEntireImage
                    && elementCount != mdata.getDataNumElements()) {
                throw new IIOException("Expected "
                        + mdata.getDataNumElements() + " element count,"
                        + " but was " + elementCount);
            }
        } else if (mdata.getDataCompression().equals(
                CbfCompression.BYTE_OFFSET)) {
            // Byte-offset data stores each element as a delta from the previous one, so value
            // holds the running sum starting at 0, and every delta must be read and added even for
            // elements outside the region, unlike the uncompressed path which can skip bytes.
            long delta = 0;
            long value = 0;
            long elementCount = 0;

            int dstX;
            int dstY = dstRegionMinY;

            int srcX;
            int srcXSubsampCount;
            int srcYSubsampCount = 0;
            boolean shouldSet;

            for (int srcY = 0; srcY < srcHeight; srcY++) {
                if (this.abortRequested()) {
                    this.processReadAborted();
                    return dstImage;
                }

                if (srcY % progressMinor == 0) {
                    this.processImageProgress((float) srcY
                            / (srcRegionMaxY + 1) * 100);
                }

                if (srcYSubsamp != 1 && srcY > srcRegionMinY
                        && srcY <= srcRegionMaxY) {
                    srcYSubsampCount++;

                    if (srcYSubsampCount == srcYSubsamp) {
                        srcYSubsampCount = 0;
                    }
                }

                dstX = dstRegionMinX;
                srcXSubsampCount = 0;

                for (srcX = 0; srcX < srcWidth; srcX++) {
                    if (srcXSubsamp != 1 && srcX > srcRegionMinX
                            && srcX <= srcRegionMaxX) {
                        srcXSubsampCount++;

                        if (srcXSubsampCount == srcXSubsamp) {
                            srcXSubsampCount = 0;
                        }
                    }

                    shouldSet = srcXSubsampCount == 0 && srcYSubsampCount == 0
                            && srcRegion.contains(srcX, srcY);

                    if (!shouldSet && srcX > srcRegionMaxX
                            && srcY > srcRegionMaxY) {
                        srcX = srcWidth;
                        srcY = srcHeight;
                        break;
                    }

                    // The first delta byte is signed. From a previous value of 100, byte 5 gives
                    // 105; the escape byte is followed by a 2-byte delta, so an escape then 1000
                    // gives 1100 using three bytes for one element.
                    delta = data.getByte();

                    // The minimum value of each width escapes to the next wider delta.
                    if (delta != Byte.MIN_VALUE) {
                        value += delta;
                        if (unsigned) {
                            // Two's complement.
                            value = value & 0xFFFFFFFFL;
                        }

                        if (shouldSet) {
                            // Unsigned 32-bit samples follow the same float-or-capped-int rule as
                            // the uncompressed branch; every other type is narrowed to int and
                            // handed to the raster.
                            if (CbfElementType.UNSIGNED_32_BIT_INTEGER
                                    .equals(elementType)) {
                                if (dstDataType == DataBuffer.TYPE_FLOAT) {
                                    dstRaster.setSample(dstX, dstY, dstBand,
                                            value);
                                } else {
                                    if (value <= Integer.MAX_VALUE) {
                                        dstRaster.setSample(dstX, dstY, dstBand,
                                                (int) value);
                                    } else {
                                        dstRaster.setSample(dstX, dstY, dstBand,
                                                Integer.MAX_VALUE);
                                        this.processWarningOccurred("Decoded pixel"
                                                + " value " + value
                                                + " capped to " + Integer.MAX_VALUE
                                                + " to fit in signed 32-bit"
                                                + " integer range");
                                    }
                                }
                            } else {
                                dstRaster.setSample(dstX, dstY, dstBand,
                                        (int) value);
                            }

                            if (++dstX > dstRegionMaxX) {
                                dstY++;
                            }
                        }

                        elementCount++;
                    } else {
                        // A 2-byte delta read after the 1-byte escape; its own minimum value
                        // escapes again to a 4-byte delta.
                        delta = data.getShort();

                        if (delta != Short.MIN_VALUE) {
                            value += delta;
                            if (unsigned) {
                                // Two's complement.
                                value = value & 0xFFFFFFFFL;
                            }

                            if (shouldSet) {
                                if (CbfElementType.UNSIGNED_32_BIT_INTEGER
                                        .equals(elementType)) {
                                    if (dstDataType == DataBuffer.TYPE_FLOAT) {
                                        dstRaster.setSample(dstX, dstY, dstBand,
                                                value);
                                    } else {
                                        if (value <= Integer.MAX_VALUE) {
                                            dstRaster
                                                    .setSample(dstX, dstY, dstBand,
                                                            (int) value);
                                        } else {
                                            dstRaster
                                                    .setSample(dstX, dstY, dstBand,
                                                            Integer.MAX_VALUE);
                                            this.processWarningOccurred("Decoded pixel"
                                                    + " value " + value
                                                    + " capped to "
                                                    + Integer.MAX_VALUE
                                                    + " to fit in signed 32-bit"
                                                    + " integer range");
                                        }
                                    }
                                } else {
                                    dstRaster
                                            .setSample(dstX, dstY, dstBand,
                                                    (int) value);
                                }

                                if (++dstX > dstRegionMaxX) {
                                    dstY++;
                                }
                            }

                            elementCount++;
                        } else {
                            // A 4-byte delta read after the 2-byte escape; Integer.MIN_VALUE
                            // escapes once more to an 8-byte delta.
                            delta = data.getInt();

                            if (delta != Integer.MIN_VALUE) {
                                value += delta;
                                if (unsigned) {
                                    // Two's complement.
                                    value = value & 0xFFFFFFFFL;
                                }

                                if (shouldSet) {
                                    if (CbfElementType.UNSIGNED_32_BIT_INTEGER
                                            .equals(elementType)) {
                                        if (dstDataType == DataBuffer.TYPE_FLOAT) {
                                            dstRaster.setSample(dstX, dstY,
                                                    dstBand, value);
                                        } else {
                                            if (value <= Integer.MAX_VALUE) {
                                                dstRaster
                                                        .setSample(dstX, dstY,
                                                                dstBand,
                                                                (int) value);
                                            } else {
                                                dstRaster
                                                        .setSample(dstX, dstY,
                                                                dstBand,
                                                                Integer.MAX_VALUE);
                                                this.processWarningOccurred("Decoded pixel"
                                                        + " value " + value
                                                        + " capped to "
                                                        + Integer.MAX_VALUE
                                                        + " to fit in signed"
                                                        + " 32-bit integer"
                                                        + " range");
                                            }
                                        }
                                    } else {
                                        dstRaster.setSample(dstX, dstY, dstBand,
                                                (int) value);
                                    }

                                    if (++dstX > dstRegionMaxX) {
                                        dstY++;
                                    }
                                }

                                elementCount++;
                            } else {
                                // The 8-byte delta is the widest form and has no further escape
                                // value.
                                delta = data.getLong();
                                value += delta;
                                if (unsigned) {
                                    // Two's complement.
                                    value = value & 0xFFFFFFFFL;
                                }

                                if (shouldSet) {
                                    if (CbfElementType.UNSIGNED_32_BIT_INTEGER
                                            .equals(elementType)) {
                                        if (dstDataType == DataBuffer.TYPE_FLOAT) {
                                            dstRaster.setSample(dstX, dstY,
                                                    dstBand, value);
                                        } else {
                                            if (value <= Integer.MAX_VALUE) {
                                                dstRaster
                                                        .setSample(dstX, dstY,
                                                                dstBand,
                                                                (int) value);
                                            } else {
                                                dstRaster
                                                        .setSample(dstX, dstY,
                                                                dstBand,
                                                                Integer.MAX_VALUE);
                                                this.processWarningOccurred("Decoded pixel"
                                                        + " value " + value
                                                        + " capped to "
                                                        + Integer.MAX_VALUE
                                                        + " to fit in signed"
                                                        + " 32-bit integer"
                                                        + " range");
                                            }
                                        }
                                    } else {
                                        dstRaster.setSample(dstX, dstY, dstBand,
                                                (int) value);
                                    }

                                    if (++dstX > dstRegionMaxX) {
                                        dstY++;
                                    }
                                }

                                elementCount++;
                            }
                        }
                    }
                }
            }

            // Same full-read check as the uncompressed branch, counting decoded elements rather
            // than bytes.
            if (readEntireImage
                    && elementCount != mdata.getDataNumElements()) {
                throw new IIOException("Expected "
                        + mdata.getDataNumElements() + " element count,"
                        + " but was " + elementCount);
            }
        } else {
            // Any compression other than NONE or BYTE_OFFSET is not decodable by this reader.
            throw new RuntimeException("Bug; compression: "
                    + mdata.getDataCompression());
        }

        // Catches an abort requested during the last row, after the loop's own per-row checks.
        if (this.abortRequested()) {
            this.processReadAborted();
            return dstImage;
        }

        /*
         * Check data MD5 if couldn't before, yet necessary and possible.
         */

        if (readEntireImage && md5Digest != null && dataArray == null) {
            // For the stream path the digest can be computed only after decoding, and only for a
            // full read, because the bytes between the mark and the current position are then
            // exactly the decoded data. Starting at 4096 and ending at 6295552, 6291456 bytes are
            // reread.
            long streamEndOfData = stream.getStreamPosition();

            // A span larger than Integer.MAX_VALUE bytes cannot be sized as an int, so the check
            // is skipped, as the class comment describes.
            if (streamEndOfData - streamStartOfData <= Integer.MAX_VALUE) {
                dataSize = (int) (streamEndOfData - streamStartOfData);

                // Returns to the mark set at the data start before decoding.
                stream.reset();

                // With minimizeMemoryUse the bytes are fed to the digest one at a time without a
                // buffer; otherwise the whole span is read into one array first.
                if (minimizeMemoryUse) {
                    for (int i = 0; i < dataSize; i++) {
                        md5Digest.update(stream.readByte());
                    }
                } else {
                    dataArray = new byte[dataSize];

                    stream.readFully(dataArray);

                    md5Digest.update(dataArray, 0, dataArray.length);
                }

                actualMd5 = md5Digest.digest();

                if (!MessageDigest.isEqual(expectedMd5, actualMd5)) {
                    throw new IIOException(
                            "MIME header MD5 does not match data");
                }
            }
        }

        this.processImageComplete();

        return dstImage;
    }

    /*
     * Public instance methods; overriding methods in "ImageReader".
     */

    /**
     * {@inheritDoc}
     *
     * <p>
     * Upon calling this method, the metadata (as given by
     * {@link #getStreamMetadata}, by {@link #getImageMetadata(int)}, and by
     * various other methods) of this {@code ImageReader} is set to its default
     * value. This is because the natural way of using an {@code ImageReader} is
     * to first set the input, then to get the metadata of that input, then to
     * retrieve the input. Setting the metadata to {@code null} ensures that the
     * input may be set to a possibly different input multiple times with no
     * unpleasant stuff leftover from the old input persisting into the new
     * input.
     * 
     * <p>
     * {@code seekForwardOnly} and {@code ignoreMetadata} are ignored.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setInput(Object input, boolean seekForwardOnly,
            boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        // The next query re-parses from the new stream's current position, and the identifier
        // check expects the first line there, so a stream must be handed in positioned at the
        // start of the file.
        metadata = null;
    }

    /*
     * Private instance methods.
     */

    private void checkIndex(int imageIndex) {
        // The reader holds exactly one image, so only index 0 is accepted.
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException("imageIndex != 0");
        }
    }

    private ImageInputStream getNonNullInput() {
        Object input = this.getInput();
        // Throws rather than returning null so callers can use the stream directly.
        if (input == null) {
            throw new IllegalStateException("No input stream");
        }
        return (ImageInputStream) input;
    }

    private CbfMetadata getMetadata() throws IIOException {
        // A failed parse leaves the field null, so a later call parses again from wherever the
        // failed attempt left the stream.
        if (metadata == null) {
            this.readMetadata();
        }
        return metadata;
    }

    private void readMetadata() throws IIOException {
        // Each step consumes lines in file order, so the sequence identifier, data block name,
        // header, MIME mini-header is required. The field is assigned only after all steps
        // succeed, so a partial parse is never cached.
        ImageInputStream stream = this.getNonNullInput();
        CbfMetadata mdata = new CbfMetadata();

        readMetadataIdentifier(stream, mdata);

        readMetadataDataBlockName(stream, mdata);

        this.readMetadataHeader(stream, mdata);

        this.readMetadataMimeMiniHeader(stream, mdata);

        metadata = mdata;
    }

    private void readMetadataHeader(ImageInputStream stream, CbfMetadata mdata)
            throws IIOException {
        // IIOException extends IOException, so the IIOExceptions thrown inside this block are
        // caught below and rethrown as "Error reading header" with the specific message kept as
        // the cause.
        try {
            String line = readNonemptyNoncommentLine(stream);

            if (line.startsWith("_array_data.header_convention ")) {
                // Quotes are stripped from both ends, so 'PILATUS_1.2' and "PILATUS_1.2" both
                // become PILATUS_1.2.
                String convention = trimQuotes(line
                        .substring("_array_data.header_convention ".length()));

                boolean foundMatchingHeaderConventionMajor = false;
                for (String each : HEADER_CONVENTION_MAJORS) {
                    if (convention.startsWith(each)) {
                        foundMatchingHeaderConventionMajor = true;
                        break;
                    }
                }
                if (!foundMatchingHeaderConventionMajor) {
                    throw new IIOException("Unrecognized header convention: "
                            + convention);
                }
                mdata.setHeaderConvention(convention);
                // A convention that passed the prefix check but is not listed exactly is kept and
                // only warned about.
                if (Arrays.binarySearch(HEADER_CONVENTIONS, convention) < 0) {
                    this.processWarningOccurred("Unrecognized header"
                            + " convention: " + convention);
                }
                // Advances past the convention line so the following tag check sees the same kind
                // of line whether or not a convention was present.
                line = readNonemptyNoncommentLine(stream);
            } else {
                this.processWarningOccurred("No header convention found");
            }

            if (!line.equals("_array_data.header_contents")) {
                throw new IIOException("Expected _array_data.header_contents"
                        + " tag");
            }

            line = readNonemptyNoncommentLine(stream);

            // The header text is delimited by lines holding only a semicolon; this is the opening
            // one.
            if (!line.equals(";")) {
                throw new IIOException("Expected ';' line after"
                        + " _array_data.header_contents");
            }

            while (true) {
                // Comment lines are not skipped here because every header line starts with a hash;
                // the loop ends at the closing semicolon, and a stream ending first throws
                // EOFException, rethrown as an IIOException below.
                line = readNonemptyLine(stream);

                if (line.equals(";")) {
                    break;
                }

                Matcher matcher = PILATUS_KEY_VALUE.matcher(line);

                // A matching key not named in the chain below is dropped without a warning; only
                // lines matching neither pattern are recorded as unrecognized.
                if (matcher.matches()) {
                    String key = matcher.group(1);
                    String value = matcher.group(2);

                    if (key.equals("Detector")) {
                        mdata.setHeaderDetector(parseHeaderDetector(value));
                    } else if (key.equals("Pixel_size")) {
                        mdata.setHeaderPixelSize(parseHeaderPixelSize(value));
                    } else if (key.equals("Silicon")) {
                        // Returns a two-element array: the fixed sensor name, then the thickness
                        // taken from the third token.
                        Object[] typeAndThickness = parseHeaderSensor(value);
                        mdata.setHeaderSensorType(
                                (String) typeAndThickness[0]);
                        mdata.setHeaderSensorThickness(
                                (Float) typeAndThickness[1]);
                    } else if (key.equals("Exposure_time")) {
                        mdata.setHeaderExposureTime(parseHeaderExposureTime(value));
                    } else if (key.equals("Exposure_period")) {
                        mdata.setHeaderExposurePeriod(parseHeaderExposurePeriod(
                                value));
                    } else if (key.equals("Tau")) {
                        mdata.setHeaderTau(parseHeaderTau(value));
                    } else if (key.equals("Count_cutoff")) {
                        mdata.setHeaderCountCutoff(parseHeaderCountCutoff(
                                value));
                    } else if (key.equals("Threshold_setting")) {
                        mdata.setHeaderThreshold(parseHeaderThreshold(value));
                    } else if (key.equals("Gain_setting")) {
                        // Returns a two-element array of gain type text (possibly null) and vrf
                        // value (possibly null).
                        Object[] typeAndVrf = parseHeaderGain(value);
                        mdata.setHeaderGainType((String) typeAndVrf[0]);
                        mdata.setHeaderGainVrf((Float) typeAndVrf[1]);
                    } else if (key.equals("N_excluded_pixels")) {
                        mdata.setHeaderNumExcludedPixels(
                                parseHeaderNumExcludedPixels(value));
                    } else if (key.equals("Excluded_pixels")) {
                        mdata.setHeaderExcludedPixels(parseHeaderExcludedPixels(
                                value));
                    } else if (key.equals("Flat_field")) {
                        mdata.setHeaderFlatField(parseHeaderFlatField(value));
                    } else if (key.equals("Trim_directory")) {
                        mdata.setHeaderTrimDirectory(parseHeaderTrimDirectory(
                                value));
                    } else if (key.equals("Trim_file")) {
                        mdata.setHeaderTrimFile(parseHeaderTrimFile(value));
                    } else if (key.equals("Image_path")) {
                        mdata.setHeaderImagePath(parseHeaderImagePath(value));
                    } else if (key.equals("Wavelength")) {
                        mdata.setHeaderWavelength(parseHeaderWavelength(value));
                    } else if (key.equals("Energy_range")) {
                        mdata.setHeaderEnergyRange(parseHeaderEnergyRange(
                                value));
                    } else if (key.equals("Detector_distance")) {
                        mdata.setHeaderDetectorDistance(
                                parseHeaderDetectorDistance(value));
                    } else if (key.equals("Detector_Voffset")) {
                        mdata.setHeaderDetectorVOffset(parseHeaderDetectorVOffset(
                                value));
                    } else if (key.equals("Beam_xy")) {
                        mdata.setHeaderBeamXY(parseHeaderBeamXY(value));
                    } else if (key.equals("Flux")) {
                        // A flux that is not a number is tolerated here, unlike every other key,
                        // whose parse error aborts the whole header; the text form is stored in
                        // both cases.
                        try {
                            mdata.setHeaderFlux(parseHeaderFlux(value));
                        } catch (IIOException e) {
                            // Ignore; flux not parseable as number.
                        }
                        mdata.setHeaderFluxString(parseHeaderFluxString(value));
                    } else if (key.equals("Filter_transmission")) {
                        mdata.setHeaderFilterTransmission(
                                parseHeaderFilterTransmission(value));
                    } else if (key.equals("Start_angle")) {
                        mdata.setHeaderStartAngle(parseHeaderStartAngle(value));
                    } else if (key.equals("Angle_increment")) {
                        mdata.setHeaderAngleIncrement(parseHeaderAngleIncrement(
                                value));
                    } else if (key.equals("Detector_2theta")) {
                        mdata.setHeaderDetector2Theta(parseHeaderDetector2Theta(
                                value));
                    } else if (key.equals("Polarization")) {
                        mdata.setHeaderPolarization(parseHeaderPolarization(value));
                    } else if (key.equals("Alpha")) {
                        mdata.setHeaderAlpha(parseHeaderAlpha(value));
                    } else if (key.equals("Kappa")) {
                        mdata.setHeaderKappa(parseHeaderKappa(value));
                    } else if (key.equals("Phi")) {
                        mdata.setHeaderPhi(parseHeaderPhi(value));
                    } else if (key.equals("Phi_increment")) {
                        mdata.setHeaderPhiIncrement(parseHeaderPhiIncrement(
                                value));
                    } else if (key.equals("Chi")) {
                        mdata.setHeaderChi(parseHeaderChi(value));
                    } else if (key.equals("Chi_increment")) {
                        mdata.setHeaderChiIncrement(parseHeaderChiIncrement(
                                value));
                    } else if (key.equals("Omega")) {
                        mdata.setHeaderOmega(parseHeaderOmega(value));
                    } else if (key.equals("Omega_increment")) {
                        mdata.setHeaderOmegaIncrement(parseHeaderOmegaIncrement(
                                value));
                    } else if (key.equals("Oscillation_axis")) {
                        mdata.setHeaderOscillationAxis(parseHeaderOscillationAxis(
                                value));
                    } else if (key.equals("N_oscillations")) {
                        mdata.setHeaderNumOscillations(parseHeaderNumOscillations(
                                value));
                    } else if (key.equals("Start_position")) {
                        mdata.setHeaderStartPosition(parseHeaderStartPosition(
                                value));
                    } else if (key.equals("Position_increment")) {
                        mdata.setHeaderPositionIncrement(
                                parseHeaderPositionIncrement(value));
                    } else if (key.equals("Shutter_time")) {
                        mdata.setHeaderShutterTime(parseHeaderShutterTime(
                                value));
                    }
                } else {
                    matcher = PILATUS_DATE.matcher(line);
                    if (matcher.matches()) {
                        // The captured text starts at the year, so the leading hash and spaces are
                        // already gone.
                        mdata.setHeaderDate(parseHeaderDate(matcher.group(1)));
                    } else {
                        // Unrecognized lines are kept in the metadata as well as reported, so
                        // nothing in the header is lost.
                        mdata.addHeaderUnrecognizedLine(line);
                        this.processWarningOccurred("Unrecognized header"
                                + " line: " + line);
                    }
                }
            }
        } catch (IOException e) {
            // Covers EOFException from readLine as well as the format errors above, so any header
            // problem surfaces as one IIOException type.
            throw new IIOException("Error reading header", e);
        }
    }

    private void readMetadataMimeMiniHeader(ImageInputStream stream,
            CbfMetadata mdata) throws IIOException {
        try {
            // Blank and hash-comment lines before the tag are skipped.
            String line = readNonemptyNoncommentLine(stream);

            if (!line.equals("_array_data.data")) {
                throw new IIOException("Expected _array_data.data tag");
            }

            line = readNonemptyNoncommentLine(stream);

            if (!line.equals(";")) {
                throw new IIOException("Expected ';' line after"
                        + " _array_data.data");
            }

            line = readNonemptyNoncommentLine(stream);

            if (!line.equals("--CIF-BINARY-FORMAT-SECTION--")) {
                throw new IIOException("Expected "
                        + "--CIF-BINARY-FORMAT-SECTION--");
            }

            // Reading one line ahead lets a line starting with a space or tab be folded into the
            // line before it. The loop ends at the first line of zero length, which separates the
            // mini-header from the binary marker.
            String nextLine = readLine(stream);

            while (true) {
                line = nextLine;

                if (line.length() == 0) {
                    break;
                }

                nextLine = readLine(stream);

                // For example "Content-Type: application/octet-stream;" followed by an indented
                // conversions line becomes one line; the joined text is handed back as nextLine,
                // so it is checked again for further continuations before it is parsed.
                if (nextLine.startsWith(" ") || nextLine.startsWith("\t")) {
                    // Folded header line; join with its continuation.
                    nextLine = line + nextLine;
                    continue;
                }

                // Prefixes are matched case-sensitively and the text after the colon keeps its
                // leading spaces; each parse helper trims it.
                if (line.startsWith("Content-Type:")) {
                    String value = line.substring("Content-Type:".length());

                    Object[] contentType = parseMimeMiniHeaderContentType(value);

                    // Only the compression is used; the media type in slot 0 has already been
                    // checked by the parser.
                    CbfCompression comp = (CbfCompression) contentType[1];

                    CbfElementType type = mdata.getDataElementType();
                    // Compatibility is checked whichever of Content-Type and X-Binary-Element-Type
                    // comes second, so the two lines may appear in either order.
                    if (type != null) {
                        if (!comp.compatibleWith(type)) {
                            throw new IIOException(comp + " compression"
                                    + " incompatible with element type "
                                    + type);
                        }
                    }

                    mdata.setDataCompression(comp);
                } else if (line.startsWith("Content-Transfer-Encoding:")) {
                    String value = line.substring(
                            "Content-Transfer-Encoding:".length());

                    // Called only to validate the encoding; nothing is stored.
                    parseMimeMiniHeaderContentTransferEncoding(value);
                } else if (line.startsWith("X-Binary-Size:")) {
                    String value = line.substring("X-Binary-Size:".length());
                    mdata.setDataSize(parseMimeMiniHeaderBinarySize(value));
                } else if (line.startsWith("X-Binary-ID:")) {
                    String value = line.substring("X-Binary-ID:".length());
                    mdata.setDataId(parseMimeMiniHeaderBinaryId(value));
                } else if (line.startsWith("X-Binary-Element-Type:")) {
                    String value = line.substring(
                            "X-Binary-Element-Type:".length());

                    CbfElementType type = parseMimeMiniHeaderBinaryElementType(
                            value);

                    CbfCompression comp = mdata.getDataCompression();
                    if (comp != null) {
                        if (!comp.compatibleWith(type)) {
                            throw new IIOException(comp + " compression"
                                    + " incompatible with element type "
                                    + type);
                        }
                    }

                    mdata.setDataElementType(type);
                } else if (line.startsWith("X-Binary-Element-Byte-Order:")) {
                    String value = line.substring(
                            "X-Binary-Element-Byte-Order:".length());
                    mdata.setDataElementByteOrder(
                            parseMimeMiniHeaderBinaryElementByteOrder(value));
                } else if (line.startsWith("Content-MD5:")) {
                    String value = line.substring("Content-MD5:".length());
                    mdata.setDataMd5(parseMimeMiniHeaderContentMd5(value));
                } else if (line.startsWith("X-Binary-Number-of-Elements:")) {
                    String value = line.substring(
                            "X-Binary-Number-of-Elements:".length());
                    mdata.setDataNumElements(
                            parseMimeMiniHeaderBinaryNumberOfElements(value));
                } else if (line.startsWith(
                        "X-Binary-Size-Fastest-Dimension:")) {
                    String value = line.substring(
                            "X-Binary-Size-Fastest-Dimension:".length());
                    mdata.setDataWidth(
                            parseMimeMiniHeaderBinarySizeFastestDimension(value));
                } else if (line.startsWith(
                        "X-Binary-Size-Second-Dimension:")) {
                    String value = line.substring(
                            "X-Binary-Size-Second-Dimension:".length());
                    mdata.setDataHeight(
                            parseMimeMiniHeaderBinarySizeSecondDimension(value));
                } else if (line.startsWith("X-Binary-Size-Padding:")) {
                    String value = line.substring(
                            "X-Binary-Size-Padding:".length());
                    mdata.setDataPadding(
                            parseMimeMiniHeaderBinarySizePadding(value));
                } else {
                    // Unknown mini-header lines are reported but do not stop parsing.
                    this.processWarningOccurred("Unrecognized MIME mini-header"
                            + " line: " + line);
                }
            }

            // These four bytes must follow the blank line exactly; they are compared one at a time
            // and a mismatch reports both values in hexadecimal. Afterwards the stream sits on the
            // first data byte, which read takes as the data start.
            byte[] octets = { 0x0C, 0x1A, 0x04, (byte) 0xd5 };
            for (int i = 0; i < octets.length; i++) {
                byte octet = stream.readByte();
                if (octet != octets[i]) {
                    throw new IIOException(String.format("Expected %#x in octet"
                            + " series before binary data, but was %#x",
                            octets[i], octet));
                }
            }
        } catch (IOException e) {
            // As in readMetadataHeader, the specific IIOExceptions above are wrapped with their
            // message as the cause.
            throw new IIOException("Error reading MIME mini-header", e);
        }
    }

    private static void readMetadataIdentifier(ImageInputStream stream,
            CbfMetadata mdata) throws IIOException {
        String identifier;

        try {
            // The very first line must be the identifier; no blank or comment lines are skipped
            // before it.
            identifier = readLine(stream);
        } catch (IOException e) {
            throw new IIOException("Error reading identifier", e);
        }

        if (!identifier.startsWith("###CBF: VERSION")) {
            throw new IIOException("Not a CBF file");
        }

        mdata.setIdentifier(identifier);
    }

    private static void readMetadataDataBlockName(ImageInputStream stream,
            CbfMetadata mdata) throws IIOException {
        try {
            // The name is everything after the prefix: "data_image_1" gives image_1.
            String line = readNonemptyNoncommentLine(stream);

            if (!line.startsWith("data_")) {
                throw new IIOException("Expected data block declaration");
            }

            mdata.setDataBlockName(line.substring("data_".length()));
        } catch (IOException e) {
            throw new IIOException("Error reading data block name", e);
        }
    }

    private static String parseHeaderDetector(String value) {
        // Filler characters are trimmed from both ends, so "PILATUS 100K, S/N 1-0000," loses its
        // trailing comma.
        return trimPilatusSpace(value.trim());
    }

    private static Date parseHeaderDate(String value) throws IIOException {
        String dateText = trimPilatusSpace(value.trim());

        // Locale.US makes the MMM patterns read English month abbreviations, so "2011/Jun/13
        // 12:34:56.789" parses with the third pattern.
        String[] formatTexts = { "yyyy-MMM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy/MMM/dd HH:mm:ss.SSS",
                "yyyy/MM/dd HH:mm:ss.SSS" };
        for (String each : formatTexts) {
            DateFormat format = new SimpleDateFormat(each, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(dateText, position);
            // A pattern wins only if it parsed and consumed the whole text, so a date with
            // trailing characters falls through to the next pattern and finally to the exception.
            if (result != null && position.getIndex() >= dateText.length()) {
                return result;
            }
        }

        throw new IIOException("Error parsing header date: " + dateText);
    }

    private static float[] parseHeaderPixelSize(String value)
            throws IIOException {
        // Tokens 0 and 3 pick the two sizes out of "0.172 m x 0.172 m", skipping the unit and the
        // x.
        return parseHeaderFloatArray(value, new int[] { 0, 3 },
                "pixel size");
    }

    private static Object[] parseHeaderSensor(String value) throws IIOException {
        // Index 2 picks the thickness out of text such as "sensor, thickness 0.000320 m", which
        // splits into sensor, thickness, 0.000320, m.
        return new Object[] { "Silicon",
                parseHeaderFloat(value, 2, "sensor thickness") };
    }

    private static Float parseHeaderExposureTime(String value)
            throws IIOException {
        // The first token is the number; a trailing unit such as "s" is ignored.
        return parseHeaderFloat(value, 0, "exposure time");
    }

    private static Float parseHeaderExposurePeriod(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "exposure period");
    }

    private static Float parseHeaderTau(String value) throws IIOException {
        return parseHeaderFloat(value, 0, "tau");
    }

    private static Integer parseHeaderCountCutoff(String value)
            throws IIOException {
        // Integer parsing rejects a decimal such as "1.5", which becomes an IIOException.
        return parseHeaderInteger(value, 0, "count cutoff");
    }

    private static Float parseHeaderThreshold(String value) throws IIOException {
        return parseHeaderFloat(value, 0, "threshold");
    }

    private static Object[] parseHeaderGain(String value) throws IIOException {
        // For "mid gain (vrf = -0.200)" trimming removes the closing parenthesis and splitting
        // gives mid, gain, vrf, -0.200, so the type is "mid gain" and vrf is -0.2.
        String trimmedValue = trimPilatusSpace(value.trim());

        String[] parts = PILATUS_SPACE_SPLIT.split(trimmedValue);

        if (parts.length < 1) {
            throw new IIOException("Error parsing header gain: "
                    + trimmedValue);
        }

        // The default result is the whole trimmed text as the type with no vrf; it is returned
        // when there is a single token, no "vrf" token, or nothing after it.
        Object[] result = new Object[] { trimmedValue, null };

        if (parts.length == 1) {
            return result;
        }

        int vrfIndex = Arrays.asList(parts).indexOf("vrf");
        // Have to handle "not implemented" or empty type.
        // "vrf" must be followed by its value.
        if (vrfIndex == -1 || vrfIndex == parts.length - 1) {
            return result;
        }

        // Tokens before "vrf" are rejoined with single spaces; an empty result or the text "not
        // implemented" becomes a null type.
        StringBuilder typeBuilder = new StringBuilder();
        for (int i = 0; i < vrfIndex; i++) {
            if (i != 0) {
                typeBuilder.append(' ');
            }
            typeBuilder.append(parts[i]);
        }
        String type = typeBuilder.toString();
        if (type.equals("") || type.equals("not implemented")) {
            type = null;
        }
        result[0] = type;

        Float vrf;
        int vrfValueIndex = vrfIndex + 1;
        try {
            // Unlike the fallbacks above, a vrf token that is not a number is an error.
            vrf = Float.valueOf(parts[vrfValueIndex]);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing header gain vrf: "
                    + parts[vrfValueIndex], e);
        }
        result[1] = vrf;

        return result;
    }

    private static Integer parseHeaderNumExcludedPixels(String value)
            throws IIOException {
        return parseHeaderInteger(value, 0, "number of excluded pixels");
    }

    private static String parseHeaderExcludedPixels(String value)
            throws IIOException {
        // Filler is trimmed first, so "(nil)" becomes nil and maps to null like an empty value.
        String trimmedValue = trimPilatusSpace(value.trim());
        return (trimmedValue.length() == 0 || trimmedValue.equals("nil"))
                ? null : trimmedValue;
    }

    private static String parseHeaderFlatField(String value)
            throws IIOException {
        // Same empty-or-nil-to-null rule as the excluded pixels value.
        String trimmedValue = trimPilatusSpace(value.trim());
        return (trimmedValue.length() == 0 || trimmedValue.equals("nil"))
                ? null : trimmedValue;
    }

    private static String parseHeaderTrimDirectory(String value)
            throws IIOException {
        String trimmedValue = trimPilatusSpace(value.trim());
        return (trimmedValue.length() == 0 || trimmedValue.equals("nil"))
                ? null : trimmedValue;
    }

    private static String parseHeaderTrimFile(String value)
            throws IIOException {
        String trimmedValue = trimPilatusSpace(value.trim());
        return (trimmedValue.length() == 0 || trimmedValue.equals("nil"))
                ? null : trimmedValue;
    }

    private static String parseHeaderImagePath(String value)
            throws IIOException {
        String trimmedValue = trimPilatusSpace(value.trim());
        return (trimmedValue.length() == 0 || trimmedValue.equals("nil"))
                ? null : trimmedValue;
    }

    private static Float parseHeaderWavelength(String value)
            throws IIOException {
        // First token as a float; the unit after it is ignored.
        return parseHeaderFloat(value, 0, "wavelength");
    }

    private static float[] parseHeaderEnergyRange(String value)
            throws IIOException {
        // For "(0, 0) eV" trimming removes only the leading parenthesis, and splitting gives 0, 0,
        // eV, so tokens 0 and 1 are the range.
        return parseHeaderFloatArray(value, new int[] { 0, 1 },
                "energy range");
    }

    private static Float parseHeaderDetectorDistance(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "detector distance");
    }

    private static Float parseHeaderDetectorVOffset(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "vertical offset");
    }

    private static float[] parseHeaderBeamXY(String value)
            throws IIOException {
        // "(1231.50, 1263.50) pixels" yields tokens 1231.50 and 1263.50 at positions 0 and 1.
        return parseHeaderFloatArray(value, new int[] { 0, 1 }, "beam XY");
    }

    private static Float parseHeaderFlux(String value)
            throws IIOException {
        // Throws IIOException when the first token is not a number; the caller catches that case.
        return parseHeaderFloat(value, 0, "flux");
    }

    private static String parseHeaderFluxString(String value)
            throws IIOException {
        // Keeps the whole value apart from trimmed filler, so the text survives even when it is
        // not numeric.
        return trimPilatusSpace(value.trim());
    }

    private static Float parseHeaderFilterTransmission(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "filter transmission");
    }

    private static Float parseHeaderStartAngle(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "start angle");
    }

    private static Float parseHeaderAngleIncrement(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "angle increment");
    }

    private static Float parseHeaderDetector2Theta(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "detector 2theta");
    }

    private static Float parseHeaderPolarization(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "polarization");
    }

    private static Float parseHeaderAlpha(String value) throws IIOException {
        return parseHeaderFloat(value, 0, "alpha");
    }

    private static Float parseHeaderKappa(String value) throws IIOException {
        return parseHeaderFloat(value, 0, "kappa");
    }

    private static Float parseHeaderPhi(String value) throws IIOException {
        return parseHeaderFloat(value, 0, "phi");
    }

    private static Float parseHeaderPhiIncrement(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "phi increment");
    }

    private static Float parseHeaderChi(String value) throws IIOException {
        return parseHeaderFloat(value, 0, "chi");
    }

    private static Float parseHeaderChiIncrement(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "chi increment");
    }

    private static Float parseHeaderOmega(String value) throws IIOException {
        return parseHeaderFloat(value, 0, "omega");
    }

    private static Float parseHeaderOmegaIncrement(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "omega increment");
    }

    private static String parseHeaderOscillationAxis(String value) {
        // Kept as text with filler trimmed, for example "X, CW" becomes X, CW.
        return trimPilatusSpace(value.trim());
    }

    private static Integer parseHeaderNumOscillations(String value)
            throws IIOException {
        return parseHeaderInteger(value, 0, "number of oscillations");
    }

    private static Float parseHeaderStartPosition(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "start position");
    }

    private static Float parseHeaderPositionIncrement(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "position increment");
    }

    private static Float parseHeaderShutterTime(String value)
            throws IIOException {
        return parseHeaderFloat(value, 0, "shutter time");
    }

    private static Float parseHeaderFloat(String value, int position,
            String label) throws IIOException {
        // All numeric header values share this path: trim filler, split on filler runs, pick one
        // token. A missing token or a token Float.valueOf cannot parse becomes an IIOException
        // naming the label.
        String trimmedValue = trimPilatusSpace(value.trim());

        String[] parts = PILATUS_SPACE_SPLIT.split(trimmedValue);

        if (parts.length <= position) {
            throw new IIOException("Error parsing header " + label + ": "
                    + trimmedValue);
        }

        try {
            return Float.valueOf(parts[position]);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing header " + label + ": "
                    + parts[position], e);
        }
    }

    private static Integer parseHeaderInteger(String value, int position,
            String label) throws IIOException {
        // Integer.valueOf rejects decimals and values outside the int range, both reported as
        // IIOException with the label.
        String trimmedValue = trimPilatusSpace(value.trim());

        String[] parts = PILATUS_SPACE_SPLIT.split(trimmedValue);

        if (parts.length <= position) {
            throw new IIOException("Error parsing header " + label + ": "
                    + trimmedValue);
        }

        try {
            return Integer.valueOf(parts[position]);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing header " + label + ": "
                    + parts[position], e);
        }
    }

    private static float[] parseHeaderFloatArray(String value, int[] positions,
            String label) throws IIOException {
        String trimmedValue = trimPilatusSpace(value.trim());

        String[] parts = PILATUS_SPACE_SPLIT.split(trimmedValue);

        // Only the last position is checked against the token count, so callers must pass
        // positions in ascending order.
        if (parts.length <= positions[positions.length - 1]) {
            throw new IIOException("Error parsing header " + label + ": "
                    + trimmedValue);
        }

        float[] result = new float[positions.length];
        for (int i = 0; i < result.length; i++) {
            try {
                result[i] = Float.parseFloat(parts[positions[i]]);
            } catch (NumberFormatException e) {
                throw new IIOException("Error parsing header " + label + ": "
                        + parts[positions[i]], e);
            }
        }

        return result;
    }

    // Media type, then a semicolon and the "conversions" parameter.
    private static Object[] parseMimeMiniHeaderContentType(String value)
            throws IIOException {
        // Without a semicolon the media type is the whole value, and the search for conversions
        // below starts past the end and finds nothing, so the header is rejected.
        int semicolonIndex = value.indexOf(';');
        if (semicolonIndex < 0) {
            semicolonIndex = value.length();
        }

        String mediaType = value.substring(0, semicolonIndex).trim();
        // The media type must match exactly after trimming.
        if (!mediaType.equals("application/octet-stream")) {
            throw new IIOException("Unrecognized content type media type: "
                    + mediaType);
        }

        int conversionsIndex = value.indexOf("conversions=",
                semicolonIndex + 1);
        // No default conversion is assumed; a missing conversions parameter is an error.
        if (conversionsIndex < 0) {
            throw new IIOException("Expected content type conversions;"
                    + " default x-CBF_PACKED unsupported");
        }

        String conversions = value.substring(conversionsIndex
                + "conversions=".length()).trim();

        // An opening quote is dropped and the value is cut at the next quote, so
        // conversions="x-CBF_BYTE_OFFSET" gives x-CBF_BYTE_OFFSET and text after the closing quote
        // is ignored.
        if (conversions.startsWith("\"")) {
            conversions = conversions.substring(1);
        }

        int doubleQuoteIndex = conversions.indexOf('"');
        if (doubleQuoteIndex >= 0) {
            conversions = conversions.substring(0, doubleQuoteIndex);
        }

        try {
            // Returns a two-element array of media type then compression; a name
            // CbfCompression.parse does not accept becomes an IIOException.
            return new Object[] { mediaType, CbfCompression.parse(conversions) };
        } catch (ParseException e) {
            throw new IIOException("Unsupported content type conversions: "
                    + conversions, e);
        }
    }

    // "BINARY".
    private static void parseMimeMiniHeaderContentTransferEncoding(String value)
            throws IIOException {
        String encoding = value.trim();

        // The match is exact and case-sensitive.
        if (encoding.equals("BINARY")) {
            return;
        }

        throw new IIOException("Unexpected encoding: " + encoding);
    }

    private static int parseMimeMiniHeaderBinarySize(String value)
            throws IIOException {
        String size = value.trim();

        int result;
        try {
            result = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing binary size: " + size);
        }

        // A negative size is rejected, so read only ever sees a size of zero or more.
        if (result < 0) {
            throw new IIOException("Invalid binary size: " + size);
        }

        return result;
    }

    private static byte[] readBytes(ImageInputStream stream, int size)
            throws IOException {
        // Reads in chunks of at most 8192 bytes, smaller when the data is smaller. A 20000-byte
        // block takes at least three reads of 8192, 8192 and 3616, and more if the stream returns
        // short counts, since each count is subtracted from what remains.
        int chunkSize = Math.min(size, 8192);
        byte[] buffer = new byte[chunkSize];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        int remaining = size;
        while (remaining > 0) {
            int count = stream.read(buffer, 0,
                    Math.min(remaining, buffer.length));
            // A negative count means end of stream before the expected size, reported as
            // EOFException.
            if (count < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    private static int parseMimeMiniHeaderBinaryId(String value)
            throws IIOException {
        String id = value.trim();

        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing binary ID: " + id);
        }
    }

    private static CbfElementType parseMimeMiniHeaderBinaryElementType(
            String value) throws IIOException {
        // The element type may be quoted; the quotes are stripped before the name is parsed.
        String type = trimQuotes(value.trim());

        try {
            return CbfElementType.parse(type);
        } catch (ParseException e) {
            throw new IIOException("Unsupported binary element type: " + type,
                    e);
        }
    }

    private static ByteOrder parseMimeMiniHeaderBinaryElementByteOrder(
            String value) throws IIOException {
        String order = value.trim();

        // Only these two exact names are accepted; any other text is an error.
        if (order.equals("LITTLE_ENDIAN")) {
            return ByteOrder.LITTLE_ENDIAN;
        } else if (order.equals("BIG_ENDIAN")) {
            return ByteOrder.BIG_ENDIAN;
        } else {
            throw new IIOException("Error parsing binary element byte order: "
                    + order);
        }
    }

    private static byte[] parseMimeMiniHeaderContentMd5(String value)
            throws IIOException {
        String md5 = value.trim();

        try {
            // An IllegalArgumentException from decoding malformed text becomes an IIOException
            // while the header is parsed, well before read compares digests.
            return Base64.decode(md5);
        } catch (IllegalArgumentException e) {
            throw new IIOException("Error decoding MD5 digest: " + md5, e);
        }
    }

    private static int parseMimeMiniHeaderBinaryNumberOfElements(String value)
            throws IIOException {
        String count = value.trim();

        try {
            // Compared in read with the number of elements visited on a full decode.
            return Integer.parseInt(count);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing binary number of elements: "
                    + count, e);
        }
    }

    private static int parseMimeMiniHeaderBinarySizeFastestDimension(
            String value) throws IIOException {
        String size = value.trim();

        try {
            // Returned as the image width; this parser does not reject zero or negative values.
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing binary size fastest"
                    + " dimension: " + size, e);
        }
    }

    private static int parseMimeMiniHeaderBinarySizeSecondDimension(
            String value) throws IIOException {
        String size = value.trim();

        try {
            // Returned as the image height; this parser does not reject zero or negative values.
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing binary size second"
                    + " dimension: " + size, e);
        }
    }

    private static int parseMimeMiniHeaderBinarySizePadding(String value)
            throws IIOException {
        String padding = value.trim();

        try {
            // Stored in the metadata only; decoding here does not consult it.
            return Integer.parseInt(padding);
        } catch (NumberFormatException e) {
            throw new IIOException("Error parsing binary size padding: "
                    + padding, e);
        }
    }

    /**
     * Reads a line as ImageInputStream.readLine does, but a stream that ends first throws
     * EOFException, so a cut-off file fails with the IIOException of the part being read.
     */
    private static String readLine(ImageInputStream stream) throws IOException {
        // ImageInputStream.readLine turns each byte into one char and ends a line at CR, LF or
        // CRLF, which it drops.
        String line = stream.readLine();
        if (line == null) {
            throw new EOFException();
        }
        return line;
    }

    private static String readNonemptyLine(ImageInputStream stream)
            throws IOException {
        String line;
        while (true) {
            // Whitespace-only lines are skipped and the returned line is trimmed; hash-prefixed
            // lines are kept because header content lines start with a hash.
            line = readLine(stream).trim();
            if (line.length() != 0) {
                break;
            }
        }
        return line;
    }

    private static String readNonemptyNoncommentLine(ImageInputStream stream)
            throws IOException {
        String line;
        while (true) {
            // Like readNonemptyLine, but hash-prefixed lines are skipped too, so CIF comments
            // between tags are ignored.
            line = readLine(stream).trim();
            if (line.length() != 0 && !line.startsWith("#")) {
                break;
            }
        }
        return line;
    }

    private static String trimQuotes(String s) {
        // Removes quote characters from both ends using the sorted code point array.
        return JavaUtilities.trim(s, QUOTE_CODE_POINTS);
    }

    private static String trimPilatusSpace(String s) {
        // Removes filler characters from both ends, for example "(1231.50, 1263.50) pixels" keeps
        // everything but its leading parenthesis.
        return JavaUtilities.trim(s, PILATUS_SPACE_CODE_POINTS);
    }

    private static int[] toCodePoints(String s) {
        // Converts the character sets above into code point arrays when the class is initialized.
        return JavaUtilities.toCodePoints(s);
    }
}
