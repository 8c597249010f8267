package com.bratetix.sdk.media.os;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The SDK's own parcel, carried between the player and its engine by native_invoke and by engine
 * events. Values are kept in order in a growable byte buffer: an int or float takes four bytes, a
 * string or byte array its length (-1 for null) followed by its bytes, and a typed array its count
 * followed by each element behind a presence flag. Reading past the end gives 0 or null.
 */
public final class Parcel {

    public interface Creator<T> {
        T createFromParcel(Parcel source);
        T[] newArray(int size);
    }

    public interface Parcelable {
        void writeToParcel(Parcel dest);
    }

    private byte[] mData = new byte[64];
    private int mSize;
    private int mPosition;

    private Parcel() {
    }

    public static Parcel obtain() {
        return new Parcel();
    }

    /**
     * Empties the parcel; it can be written again from the start.
     */
    public void recycle() {
        mSize = 0;
        mPosition = 0;
    }

    public int dataAvail() {
        return mSize > mPosition ? mSize - mPosition : 0;
    }

    public void setDataPosition(int pos) {
        mPosition = pos;
    }

    private void ensure(int len) {
        if (mPosition + len > mData.length) {
            mData = Arrays.copyOf(mData, Math.max(mData.length * 2, mPosition + len));
        }
    }

    private void put(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, mData, mPosition, bytes.length);
        mPosition += bytes.length;
        mSize = Math.max(mSize, mPosition);
    }

    public void writeInt(int val) {
        ensure(4);
        for (int i = 0; i < 4; i++) {
            mData[mPosition++] = (byte) (val >>> (8 * i));
        }
        mSize = Math.max(mSize, mPosition);
    }

    public int readInt() {
        if (dataAvail() < 4) {
            mPosition = Math.max(mPosition, mSize);
            return 0;
        }
        int val = 0;
        for (int i = 0; i < 4; i++) {
            val |= (mData[mPosition++] & 0xff) << (8 * i);
        }
        return val;
    }

    public void writeFloat(float val) {
        writeInt(Float.floatToIntBits(val));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public void writeByteArray(byte[] b) {
        if (b == null) {
            writeInt(-1);
            return;
        }
        writeInt(b.length);
        put(b);
    }

    public byte[] createByteArray() {
        int len = readInt();
        if (len < 0 || len > dataAvail()) {
            return null;
        }
        byte[] b = Arrays.copyOfRange(mData, mPosition, mPosition + len);
        mPosition += len;
        return b;
    }

    public void writeString(String val) {
        writeByteArray(val == null ? null : val.getBytes(StandardCharsets.UTF_8));
    }

    public String readString() {
        byte[] b = createByteArray();
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public <T extends Parcelable> void writeTypedArray(T[] values) {
        if (values == null) {
            writeInt(-1);
            return;
        }
        writeInt(values.length);
        for (T value : values) {
            if (value == null) {
                writeInt(0);
            } else {
                writeInt(1);
                value.writeToParcel(this);
            }
        }
    }

    public <T> T[] createTypedArray(Creator<T> c) {
        int n = readInt();
        if (n < 0) {
            return null;
        }
        T[] values = c.newArray(n);
        for (int i = 0; i < n; i++) {
            if (readInt() != 0) {
                values[i] = c.createFromParcel(this);
            }
        }
        return values;
    }
}
