/*
 * Serves the elements of CBF binary data from a byte array already in memory, by wrapping it in a
 * ByteBuffer whose position advances with each read. Every read first passes through remaining, so
 * data that is too short throws EOFException as a stream read would. A call to order sets how
 * later multi-byte reads are assembled; a wrapped buffer starts big-endian.
 */
package prinemex.jcbf;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@link CbfData} over data already read into a byte array.
 */
class ByteArrayCbfData implements CbfData {
    /*
     * Fields.
     */

    private final ByteBuffer buffer;

    /*
     * Constructors.
     */

    ByteArrayCbfData(byte[] data) {
        // The buffer shares the array rather than copying it.
        buffer = ByteBuffer.wrap(data);
    }

    /*
     * Public instance methods.
     */

    @Override
    public void order(ByteOrder order) {
        buffer.order(order);
    }

    @Override
    public int getUbyte() throws EOFException {
        return remaining(1).get() & 0xFF;
    }

    @Override
    public byte getByte() throws EOFException {
        return remaining(1).get();
    }

    @Override
    public int getUshort() throws EOFException {
        // The mask turns a negative short into its unsigned value: bytes FF FF give -1, then
        // 65535.
        return remaining(2).getShort() & 0xFFFF;
    }

    @Override
    public short getShort() throws EOFException {
        return remaining(2).getShort();
    }

    @Override
    public long getUint() throws EOFException {
        // The long mask keeps 0xFFFFFFFF as 4294967295 instead of -1.
        return remaining(4).getInt() & 0xFFFFFFFFL;
    }

    @Override
    public int getInt() throws EOFException {
        return remaining(4).getInt();
    }

    @Override
    public long getLong() throws EOFException {
        return remaining(8).getLong();
    }

    @Override
    public float getFloat() throws EOFException {
        return remaining(4).getFloat();
    }

    @Override
    public double getDouble() throws EOFException {
        return remaining(8).getDouble();
    }

    @Override
    public void skipBytes(int count) throws EOFException {
        ByteBuffer data = remaining(count);
        // remaining has already checked the count, so moving the position cannot pass the limit.
        data.position(data.position() + count);
    }

    /*
     * Private instance methods.
     */

    /**
     * Data that ends before the element does ends the read as a stream would.
     */
    private ByteBuffer remaining(int count) throws EOFException {
        // Checking here makes a short read throw EOFException rather than
        // BufferUnderflowException.
        if (buffer.remaining() < count) {
            throw new EOFException();
        }
        return buffer;
    }
}
