package prinemex.jcbf;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Source of the elements of CBF binary data, read in order from the first
 * byte of the data.
 */
interface CbfData {
    void order(ByteOrder order) throws IOException;

    int getUbyte() throws IOException;

    byte getByte() throws IOException;

    int getUshort() throws IOException;

    short getShort() throws IOException;

    long getUint() throws IOException;

    int getInt() throws IOException;

    long getLong() throws IOException;

    float getFloat() throws IOException;

    double getDouble() throws IOException;

    void skipBytes(int count) throws IOException;
}
