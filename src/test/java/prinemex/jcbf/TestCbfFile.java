/*
 * Writes a CBF file's bytes in memory from mutable fields: the identifier line, the data block
 * with an optional header convention and the header lines, the MIME mini-header, four octets, the
 * data and the closing boundary. reader hands those bytes to the reader ImageIO finds for "cbf"
 * and records its warnings on this object. Fields can be changed after construction to produce
 * malformed variants. bytes reads every field at call time, so a change affects only readers built
 * after it.
 */
package prinemex.jcbf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Writes the bytes of a CBF file in memory, for the tests, and reads them
 * back through the {@link CbfImageReader} that Image I/O finds.
 */
final class TestCbfFile implements IIOReadWarningListener {
    /*
     * Constants.
     */

    /** CBF names of the element types, in the order of CbfElementType. */
    static final String[] TYPE_NAMES = { "unsigned 8-bit integer",
            "signed 8-bit integer", "unsigned 16-bit integer",
            "signed 16-bit integer", "unsigned 32-bit integer",
            "signed 32-bit integer", "signed 32-bit real IEEE",
            "signed 64-bit real IEEE" };

    /*
     * Fields.
     */

    String identifier = "###CBF: VERSION 1.5";
    /**
     * Set to null, this drops the header_convention line from the file entirely.
     */
    String convention = "PILATUS_1.2";
    final List<String> header = new ArrayList<String>();
    String compression;
    CbfElementType type;
    ByteOrder order = ByteOrder.LITTLE_ENDIAN;
    int width;
    int height;
    /**
     * Starts as width*height but can be set on its own, to write a count that disagrees with the
     * dimensions.
     */
    int numElements;
    String md5;
    /**
     * Written between the blank line that ends the MIME header and the data. Changing the last
     * byte makes the reader refuse the file.
     */
    byte[] octets = { 0x0C, 0x1A, 0x04, (byte) 0xD5 };
    byte[] data;

    /** Warnings that the last reader of this file sent. */
    final List<String> warnings = new ArrayList<String>();

    /*
     * Constructors.
     */

    TestCbfFile(int width, int height, CbfElementType type,
            CbfCompression compression, byte[] data) {
        this.width = width;
        this.height = height;
        // Matches the dimensions unless a caller overwrites it.
        this.numElements = width * height;
        this.type = type;
        // Only NONE maps to x-CBF_NONE; every other CbfCompression value is written as
        // x-CBF_BYTE_OFFSET.
        this.compression = compression == CbfCompression.NONE ? "x-CBF_NONE"
                : "x-CBF_BYTE_OFFSET";
        this.data = data;
    }

    /*
     * Static methods.
     */

    /** Uncompressed data of the given type and byte order. */
    static byte[] elements(CbfElementType type, ByteOrder order,
            double... values) {
        // Sized at 8 bytes per value, the widest element. Narrower types fill only part of it,
        // which is why only the bytes up to the buffer's position are copied out.
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length).order(order);
        for (double value : values) {
            switch (type) {
            case UNSIGNED_8_BIT_INTEGER:
            case SIGNED_8_BIT_INTEGER:
                // Narrowing keeps the low bits, so 255 is written as the byte -1, which the
                // unsigned type reads back as 255.
                buffer.put((byte) value);
                break;
            case UNSIGNED_16_BIT_INTEGER:
            case SIGNED_16_BIT_INTEGER:
                buffer.putShort((short) value);
                break;
            case UNSIGNED_32_BIT_INTEGER:
            case SIGNED_32_BIT_INTEGER:
                // Going through long first keeps the low 32 bits of values above
                // Integer.MAX_VALUE. 3000000000 is stored as -1294967296 instead of clamping at
                // 2147483647, as a direct cast to int would.
                buffer.putInt((int) (long) value);
                break;
            case SIGNED_32_BIT_REAL_IEEE:
                buffer.putFloat((float) value);
                break;
            // The default branch writes 8-byte doubles for the 64-bit real type.
            default:
                buffer.putDouble(value);
            }
        }
        byte[] result = new byte[buffer.position()];
        buffer.flip();
        buffer.get(result);
        return result;
    }

    /** The Content-MD5 value of the data. */
    static String md5Of(byte[] data) throws NoSuchAlgorithmException {
        // The 16-byte MD5 digest, Base64-encoded to 24 characters, as the Content-MD5 line carries
        // it.
        return java.util.Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("MD5").digest(data));
    }

    /*
     * Instance methods.
     */

    byte[] bytes() {
        StringBuilder text = new StringBuilder(identifier
                + "\r\n\r\ndata_test\r\n\r\n");
        if (convention != null) {
            text.append("_array_data.header_convention \"" + convention
                    + "\"\r\n");
        }
        text.append("_array_data.header_contents\r\n;\r\n");
        for (String line : header) {
            text.append(line + "\r\n");
        }
        // The conversions parameter sits on a continuation line that starts with spaces, inside
        // the Content-Type header.
        text.append(";\r\n\r\n_array_data.data\r\n;\r\n"
                + "--CIF-BINARY-FORMAT-SECTION--\r\n"
                + "Content-Type: application/octet-stream;\r\n"
                + "     conversions=\"" + compression + "\"\r\n"
                + "Content-Transfer-Encoding: BINARY\r\n"
                + "X-Binary-Size: " + data.length + "\r\n"
                + "X-Binary-ID: 1\r\n"
                + "X-Binary-Element-Type: \"" + TYPE_NAMES[type.ordinal()]
                + "\"\r\n"
                + "X-Binary-Element-Byte-Order: " + order + "\r\n");
        // The Content-MD5 line is written only when md5 is set.
        if (md5 != null) {
            text.append("Content-MD5: " + md5 + "\r\n");
        }
        text.append("X-Binary-Number-of-Elements: " + numElements + "\r\n"
                + "X-Binary-Size-Fastest-Dimension: " + width + "\r\n"
                + "X-Binary-Size-Second-Dimension: " + height + "\r\n"
                + "X-Binary-Size-Padding: 0\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] textBytes = text.toString().getBytes(StandardCharsets.US_ASCII);
        out.write(textBytes, 0, textBytes.length);
        out.write(octets, 0, octets.length);
        out.write(data, 0, data.length);
        // The closing boundary carries two extra dashes and is followed by the semicolon that ends
        // the data item.
        byte[] end = "\r\n--CIF-BINARY-FORMAT-SECTION----\r\n;\r\n"
                .getBytes(StandardCharsets.US_ASCII);
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    /**
     * The reader that Image I/O gives for CBF, with this file as its input,
     * reporting warnings here.
     */
    ImageReader reader() {
        // Builds the bytes again on each call, so any field changes made since the last reader are
        // included.
        return reader(bytes());
    }

    /** The same reader with the given bytes, such as a cut-off copy of this file, as its input. */
    ImageReader reader(byte[] input) {
        ImageReader reader = ImageIO.getImageReadersByFormatName("cbf").next();
        reader.addIIOReadWarningListener(this);
        // The in-memory cache lets the reader seek back within the stream without a file.
        reader.setInput(new MemoryCacheImageInputStream(
                new ByteArrayInputStream(input)));
        return reader;
    }

    @Override
    public void warningOccurred(ImageReader source, String warning) {
        // Warnings are appended and never cleared here, so the list collects the warnings of every
        // reader built from this object.
        warnings.add(warning);
    }
}
