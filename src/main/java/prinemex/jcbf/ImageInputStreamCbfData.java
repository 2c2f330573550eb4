/*
 * Adapts an ImageInputStream to the CbfData interface, so decoding reads each element straight
 * from the stream's current position instead of from a buffer. Each getter reads one value and
 * advances the stream. order sets the stream's byte order, which governs every multi-byte read
 * after it, so it has to come before those reads.
 */
package prinemex.jcbf;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

/**
 * {@link CbfData} read in place from an {@link ImageInputStream}, for
 * decoding without buffering the data.
 */
class ImageInputStreamCbfData implements CbfData {
    /*
     * Fields.
     */

    private final ImageInputStream stream;

    /*
     * Constructors.
     */

    ImageInputStreamCbfData(ImageInputStream stream) {
        // Only the reference is kept, so every read here moves the position of the same stream the
        // caller holds.
        this.stream = stream;
    }

    /*
     * Public instance methods.
     */

    @Override
    public void order(ByteOrder order) {
        stream.setByteOrder(order);
    }

    @Override
    public int getUbyte() throws IOException {
        // readUnsignedByte widens the byte to an int from 0 to 255.
        return stream.readUnsignedByte();
    }

    @Override
    public byte getByte() throws IOException {
        return stream.readByte();
    }

    @Override
    public int getUshort() throws IOException {
        return stream.readUnsignedShort();
    }

    @Override
    public short getShort() throws IOException {
        return stream.readShort();
    }

    @Override
    public long getUint() throws IOException {
        // The 32 bits come back as a non-negative long, so 0xFFFFFFFF reads as 4294967295 rather
        // than -1.
        return stream.readUnsignedInt();
    }

    @Override
    public int getInt() throws IOException {
        return stream.readInt();
    }

    @Override
    public long getLong() throws IOException {
        return stream.readLong();
    }

    @Override
    public float getFloat() throws IOException {
        return stream.readFloat();
    }

    @Override
    public double getDouble() throws IOException {
        return stream.readDouble();
    }

    @Override
    public void skipBytes(int count) throws IOException {
        stream.skipBytes(count);
    }
}
