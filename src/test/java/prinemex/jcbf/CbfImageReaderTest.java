/*
 * Checks the CBF reader end to end. Each test builds a file in memory with TestCbfFile, reads it
 * through the reader that ImageIO finds for "cbf", and checks pixels, metadata, warnings, listener
 * events or the exception thrown. byteOffsetFile supplies fixed byte-offset data and countingFile
 * supplies images whose pixels count up from zero. pixels flattens a decoded raster, so results
 * compare as double arrays. A change to a TestCbfFile field shows up in the next reader built from
 * that file, because each reader call writes the bytes again.
 */
package prinemex.jcbf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CbfImageReaderTest {
    /** Signed 32-bit byte-offset data: 10, 7, 5007, 105007, 5, one delta width each. */
    private static TestCbfFile byteOffsetFile() {
        // 27 bytes in all: two one-byte deltas, then a 16-bit, a 32-bit and a 64-bit delta, each
        // with its escape markers in front.
        ByteBuffer data = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        // Both deltas fit in a signed byte: 0+10 = 10, then 10-3 = 7.
        data.put((byte) 10).put((byte) -3);
        // Byte.MIN_VALUE escapes to a 16-bit delta: 7+5000 = 5007.
        data.put(Byte.MIN_VALUE).putShort((short) 5000);
        // Short.MIN_VALUE after the byte escape moves on to a 32-bit delta: 5007+100000 = 105007.
        data.put(Byte.MIN_VALUE).putShort(Short.MIN_VALUE).putInt(100000);
        // Integer.MIN_VALUE escapes once more, to a 64-bit delta: 105007-105002 = 5.
        data.put(Byte.MIN_VALUE).putShort(Short.MIN_VALUE)
                .putInt(Integer.MIN_VALUE).putLong(-105002);
        return new TestCbfFile(5, 1, CbfElementType.SIGNED_32_BIT_INTEGER,
                CbfCompression.BYTE_OFFSET, data.array());
    }

    /** Signed 32-bit data of the given size holding 0, 1, 2, ... in row order. */
    private static TestCbfFile countingFile(int width, int height,
            CbfCompression compression) {
        byte[] data = new byte[width * height];
        double[] values = new double[width * height];
        for (int i = 0; i < values.length; i++) {
            // Read as byte-offset deltas, a 0 followed by 1s counts up from zero, so the decoded
            // pixels equal values[i].
            data[i] = (byte) (i == 0 ? 0 : 1);
            values[i] = i;
        }
        // Uncompressed data needs the values themselves, written as 4-byte integers in
        // little-endian order, which is the file's default byte order.
        if (compression == CbfCompression.NONE) {
            data = TestCbfFile.elements(CbfElementType.SIGNED_32_BIT_INTEGER,
                    ByteOrder.LITTLE_ENDIAN, values);
        }
        return new TestCbfFile(width, height,
                CbfElementType.SIGNED_32_BIT_INTEGER, compression, data);
    }

    /**
     * getPixels with a null array allocates a new double array in row order. With the single band
     * these tests expect, that gives one entry per pixel.
     */
    private static double[] pixels(BufferedImage image) {
        return image.getRaster().getPixels(0, 0, image.getWidth(),
                image.getHeight(), (double[]) null);
    }

    @Test
    void imageIoFindsTheReaderForCbfInputOnly() throws IOException {
        assertTrue(ImageIO.getImageReadersByFormatName("cbf")
                .next() instanceof CbfImageReader);
        assertTrue(ImageIO.getImageReadersBySuffix("cbf")
                .next() instanceof CbfImageReader);

        // ImageIO.read finds the reader on its own and decodes the byte-offset file to its five
        // sums.
        assertArrayEquals(new double[] { 10, 7, 5007, 105007, 5 },
                pixels(ImageIO.read(new ByteArrayInputStream(byteOffsetFile()
                        .bytes()))));
        // ImageIO.read returns null when no registered reader accepts the input, so the CBF reader
        // must refuse both a cut-off identifier and a CIF identifier.
        assertNull(ImageIO.read(new ByteArrayInputStream(
                "###CBF: VERSIO".getBytes(StandardCharsets.US_ASCII))));
        assertNull(ImageIO.read(new ByteArrayInputStream(
                "###CIF: VERSION 1.1\r\n".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    void decodesUncompressedElementsOfEachTypeInBothByteOrders()
            throws IOException {
        // Two values per element type, indexed by CbfElementType ordinal, reaching each type's
        // limits. 4294967040 is chosen because a float holds it exactly.
        double[][] values = { { 0, 255 }, { -128, 127 }, { 0, 65535 },
                { -32768, 32767 }, { 1, 4294967040.0 },
                { Integer.MIN_VALUE, Integer.MAX_VALUE }, { -1.5, 3.25 },
                { -1e300, 1e-300 } };
        // The expected raw buffer type for each element type. Signed 8-bit widens to TYPE_SHORT
        // because TYPE_BYTE samples are unsigned, and unsigned 32-bit maps to TYPE_FLOAT rather
        // than TYPE_INT.
        int[] dataTypes = { DataBuffer.TYPE_BYTE, DataBuffer.TYPE_SHORT,
                DataBuffer.TYPE_USHORT, DataBuffer.TYPE_SHORT,
                DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_INT,
                DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE };
        for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN,
                ByteOrder.LITTLE_ENDIAN }) {
            for (CbfElementType type : CbfElementType.values()) {
                double[] expected = values[type.ordinal()];
                TestCbfFile file = new TestCbfFile(1, 2, type,
                        CbfCompression.NONE,
                        TestCbfFile.elements(type, order, expected));
                // The byte-order line written into the header has to match the order in which the
                // elements were written.
                file.order = order;
                ImageReader reader = file.reader();
                String what = type + " " + order;

                assertEquals(1, reader.getWidth(0), what);
                assertEquals(2, reader.getHeight(0), what);
                assertEquals(dataTypes[type.ordinal()], reader
                        .getRawImageType(0).getSampleModel().getDataType(),
                        what);
                assertArrayEquals(expected, pixels(reader.read(0)), what);

                // A second reader with minimizeMemoryUse set must give the same values as the
                // default read.
                CbfImageReadParam param = new CbfImageReadParam();
                param.setMinimizeMemoryUse(true);
                assertArrayEquals(expected,
                        pixels(file.reader().read(0, param)), what + " streamed");
            }
        }
    }

    @Test
    void decodesByteOffsetDeltasOfEachWidth() throws IOException {
        assertArrayEquals(new double[] { 10, 7, 5007, 105007, 5 },
                pixels(byteOffsetFile().reader().read(0)));
    }

    @Test
    void byteOffsetSumOfUnsignedTypeWrapsBelowZero() throws IOException {
        // The deltas 5 and -10 give 5, then -5. As an unsigned 32-bit value, -5 is 4294967296-5 =
        // 4294967291.
        TestCbfFile file = new TestCbfFile(2, 1,
                CbfElementType.UNSIGNED_32_BIT_INTEGER,
                CbfCompression.BYTE_OFFSET, new byte[] { 5, -10 });

        BufferedImage image = file.reader().read(0);

        // Floats near 2^32 are 256 apart, so both the literal and the sample round to 4294967296.
        // The check shows that the sum wrapped instead of staying negative.
        assertEquals(4294967291.0f, image.getRaster().getSampleFloat(1, 0, 0));
    }

    @Test
    void pilatusHeaderReachesMetadataAndUnknownLineWarns() throws Exception {
        TestCbfFile file = countingFile(1, 1, CbfCompression.NONE);
        // Each line feeds one parsed field. The dashed line matches none, so it should be kept as
        // unrecognized and raise a warning.
        file.header.addAll(Arrays.asList(
                "# Detector: PILATUS 100K, S/N 1-0000",
                "# 2009-07-31T15:45:21.123",
                "# Pixel_size 172e-6 m x 172e-6 m",
                "# Beam_xy (243.00, 310.00) pixels",
                "# Gain_setting: high gain (vrf = -0.200)",
                "# Flux 22.5", "# ---------------"));
        ImageReader reader = file.reader();

        CbfMetadata metadata = (CbfMetadata) reader.getImageMetadata(0);

        assertEquals("PILATUS_1.2", metadata.getHeaderConvention());
        assertEquals("PILATUS 100K, S/N 1-0000", metadata.getHeaderDetector());
        // The expected Date is parsed in the JVM's default time zone, milliseconds included, and
        // compared as an instant.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                .parse("2009-07-31 15:45:21.123"), metadata.getHeaderDate());
        assertArrayEquals(new float[] { 172e-6f, 172e-6f },
                metadata.getHeaderPixelSize());
        assertArrayEquals(new float[] { 243f, 310f },
                metadata.getHeaderBeamXY());
        assertEquals("high gain", metadata.getHeaderGainType());
        // The text before the parenthesis, trimmed, is the gain type, and the -0.200 inside it
        // becomes the vrf float.
        assertEquals(-0.2f, metadata.getHeaderGainVrf());
        assertEquals(22.5f, metadata.getHeaderFlux());
        assertEquals(Arrays.asList("# ---------------"),
                metadata.getHeaderUnrecognizedLines());
        assertEquals(Arrays.asList("Unrecognized header line: # ---------------"),
                file.warnings);
    }

    @Test
    void sourceRegionWithSubsamplingKeepsEveryOtherPixel() throws IOException {
        for (CbfCompression compression : CbfCompression.values()) {
            // Each pixel of a 5x4 counting image holds 5*row+col.
            ImageReader reader = countingFile(5, 4, compression).reader();
            ImageReadParam param = reader.getDefaultReadParam();
            // The region covers columns 1-4 and rows 1-3. Taking every second pixel from its
            // corner keeps columns 1 and 3 of rows 1 and 3: 6, 8, 16, 18.
            param.setSourceRegion(new Rectangle(1, 1, 4, 3));
            param.setSourceSubsampling(2, 2, 0, 0);

            assertArrayEquals(new double[] { 6, 8, 16, 18 },
                    pixels(reader.read(0, param)), compression.toString());
        }
    }

    @Test
    void destinationOffsetMovesThePixels() throws IOException {
        ImageReader reader = countingFile(2, 1, CbfCompression.NONE).reader();
        ImageReadParam param = reader.getDefaultReadParam();
        // Six pixels come back, which fits a 3x2 destination holding the 2x1 source at (1,1). The
        // source's 0 falls where the blank fill is also 0, so only the 1 in the last pixel shows
        // the shift.
        param.setDestinationOffset(new Point(1, 1));

        assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 1 },
                pixels(reader.read(0, param)));
    }

    @Test
    void unsignedIntoIntTypeCapsLargeValuesAndWarns() throws IOException {
        TestCbfFile file = new TestCbfFile(2, 1,
                CbfElementType.UNSIGNED_32_BIT_INTEGER, CbfCompression.NONE,
                TestCbfFile.elements(CbfElementType.UNSIGNED_32_BIT_INTEGER,
                        ByteOrder.LITTLE_ENDIAN, 7, 3000000000.0));
        ImageReader reader = file.reader();
        Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0);
        // Skips the first image type offered. The assertion below shows that the second is backed
        // by TYPE_INT.
        types.next();
        ImageReadParam param = reader.getDefaultReadParam();
        param.setDestinationType(types.next());

        BufferedImage image = reader.read(0, param);

        assertEquals(DataBuffer.TYPE_INT, image.getSampleModel().getDataType());
        // 3000000000 is above Integer.MAX_VALUE, so it is capped to 2147483647, and one warning
        // names both numbers.
        assertArrayEquals(new double[] { 7, Integer.MAX_VALUE }, pixels(image));
        assertEquals(Arrays.asList("Decoded pixel value 3000000000 capped to"
                + " 2147483647 to fit in signed 32-bit integer range"),
                file.warnings);
    }

    @Test
    void minimizedMemoryUseGivesTheBufferedPixels() throws IOException {
        TestCbfFile file = byteOffsetFile();
        ImageReader reader = file.reader();
        CbfImageReadParam param = (CbfImageReadParam) reader
                .getDefaultReadParam();
        param.setMinimizeMemoryUse(true);

        // The expected result is a default read of the same bytes by a separate reader.
        assertArrayEquals(pixels(file.reader().read(0)),
                pixels(reader.read(0, param)));
    }

    @Test
    void listenersHearProgressCompletionAndAbort() throws IOException {
        // Runs once reading normally and once calling abort from imageStarted.
        for (final boolean abort : new boolean[] { false, true }) {
            final List<String> events = new ArrayList<String>();
            ImageReader reader = countingFile(1, 2, CbfCompression.NONE)
                    .reader();
            reader.addIIOReadProgressListener(new IIOReadProgressListener() {
                @Override
                public void imageStarted(ImageReader source, int imageIndex) {
                    events.add("started");
                    if (abort) {
                        source.abort();
                    }
                }

                @Override
                public void imageProgress(ImageReader source,
                        float percentageDone) {
                    events.add("progress " + percentageDone);
                }

                @Override
                public void imageComplete(ImageReader source) {
                    events.add("complete");
                }

                @Override
                public void readAborted(ImageReader source) {
                    events.add("aborted");
                }

                @Override
                public void sequenceStarted(ImageReader source, int minIndex) {
                }

                @Override
                public void sequenceComplete(ImageReader source) {
                }

                @Override
                public void thumbnailStarted(ImageReader source,
                        int imageIndex, int thumbnailIndex) {
                }

                @Override
                public void thumbnailProgress(ImageReader source,
                        float percentageDone) {
                }

                @Override
                public void thumbnailComplete(ImageReader source) {
                }
            });

            reader.read(0);

            // A 1x2 image reports 0 and then 50 percent before completing. Aborting from
            // imageStarted gives only readAborted, with no progress and no completion.
            assertEquals(abort ? Arrays.asList("started", "aborted")
                    : Arrays.asList("started", "progress 0.0", "progress 50.0",
                            "complete"), events);
        }
    }

    @Test
    void contentMd5IsCheckedBufferedAndStreamed() throws Exception {
        for (boolean minimizeMemoryUse : new boolean[] { false, true }) {
            TestCbfFile file = byteOffsetFile();
            CbfImageReadParam param = new CbfImageReadParam();
            param.setMinimizeMemoryUse(minimizeMemoryUse);
            // Content-MD5 covers only the data bytes, not the MIME header or the octets in front
            // of them.
            file.md5 = TestCbfFile.md5Of(file.data);

            assertArrayEquals(new double[] { 10, 7, 5007, 105007, 5 },
                    pixels(file.reader().read(0, param)));

            // The digest of a single zero byte differs from the data's digest, so the read must
            // fail with the mismatch message.
            file.md5 = TestCbfFile.md5Of(new byte[1]);
            assertEquals("MIME header MD5 does not match data",
                    assertReadFails(file.reader(), param).getMessage());
        }
    }

    @Test
    void refusesMalformedFiles() {
        TestCbfFile notCbf = countingFile(2, 2, CbfCompression.NONE);
        notCbf.identifier = "GIF89a";
        TestCbfFile unknownMajor = countingFile(2, 2, CbfCompression.NONE);
        unknownMajor.convention = "PILATUS_2.0";
        // BYTE_OFFSET with a real element type must be refused for the type alone, whatever the
        // data holds.
        TestCbfFile realByteOffset = new TestCbfFile(1, 1,
                CbfElementType.SIGNED_32_BIT_REAL_IEEE,
                CbfCompression.BYTE_OFFSET, new byte[] { 1 });
        TestCbfFile wrongCount = countingFile(2, 2, CbfCompression.NONE);
        // The header claims 5 elements while the 2x2 dimensions give 4.
        wrongCount.numElements = 5;
        TestCbfFile wrongOctets = countingFile(2, 2, CbfCompression.NONE);
        // Replaces the 0xD5 octet that comes just before the binary data with 0.
        wrongOctets.octets[3] = 0;
        TestCbfFile[] files = { notCbf, unknownMajor, realByteOffset,
                wrongCount, wrongOctets };
        // Each message lines up with the file at the same index.
        String[] messages = { "Not a CBF file",
                "Unrecognized header convention: PILATUS_2.0",
                "BYTE_OFFSET compression incompatible with element type"
                        + " SIGNED_32_BIT_REAL_IEEE",
                "Expected 5 element count, but was 4",
                "Expected 0xd5 in octet series before binary data, but was 0x0" };

        for (int i = 0; i < files.length; i++) {
            // Header faults come wrapped in the IIOException of the part being read.
            Throwable e = assertReadFails(files[i].reader(), null);
            // Uses the cause's message when there is one and the exception's own otherwise, so
            // both kinds of failure share one table.
            assertEquals(messages[i], (e.getCause() == null ? e : e.getCause())
                    .getMessage());
        }

        // Cut off empty, in the block name, in the header and in the MIME mini-header.
        TestCbfFile file = countingFile(2, 2, CbfCompression.NONE);
        byte[] bytes = file.bytes();
        // US-ASCII decoding gives one char per byte, so indexOf results are byte offsets that
        // Arrays.copyOf can use.
        String text = new String(bytes, StandardCharsets.US_ASCII);
        for (int length : new int[] { 0, text.indexOf("data_test"),
                text.indexOf(";\r\n\r\n_array"), text.indexOf("X-Binary-ID") }) {
            ImageReader reader = file.reader(Arrays.copyOf(bytes, length));
            // Every cut must end in an IIOException whose cause is EOFException.
            assertTrue(assertReadFails(reader, null).getCause() instanceof EOFException);
        }
    }

    private static IIOException assertReadFails(final ImageReader reader,
            final ImageReadParam param) {
        // A null param means ImageReader.read uses default parameters. The thrown IIOException is
        // returned so callers can check its message or cause.
        return assertThrows(IIOException.class, new Executable() {
            @Override
            public void execute() throws IOException {
                reader.read(0, param);
            }
        });
    }
}
