// Stand-in for Google Play services (play-services-wearable, the Wear data layer): com.google.android.gms.wearable.DataMap.
// Serialised with a small tagged binary format (keys sorted, so equal maps give equal bytes).
package com.google.android.gms.wearable;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Only the typed accessors this program calls exist, while Play services' DataMap also has
 * putString, getInt, keySet, remove and more. A String can therefore enter only through fromBundle
 * or fromByteArray.
 */
public class DataMap {
    private static final int T_NULL = 0, T_STRING = 1, T_INT = 2, T_LONG = 3, T_BOOLEAN = 4, T_DOUBLE = 5,
            T_FLOAT = 6, T_BYTES = 7, T_ASSET = 8, T_MAP = 9, T_MAP_LIST = 10, T_STRING_LIST = 11,
            T_INT_LIST = 12, T_STRING_ARRAY = 13;

    private final TreeMap<String, Object> map = new TreeMap<>();

    public static DataMap fromBundle(Bundle bundle) {
        DataMap dataMap = new DataMap();
        for (String key : bundle.keySet()) {
            dataMap.map.put(key, fromBundleValue(bundle.get(key)));
        }
        return dataMap;
    }

    @SuppressWarnings("unchecked")
    private static Object fromBundleValue(Object v) {
        if (v instanceof Bundle) {
            return fromBundle((Bundle) v);
        }
        if (v instanceof ArrayList && !((ArrayList<?>) v).isEmpty() && ((ArrayList<?>) v).get(0) instanceof Bundle) {
            ArrayList<DataMap> list = new ArrayList<>();
            for (Bundle b : (ArrayList<Bundle>) v) {
                list.add(fromBundle(b));
            }
            return list;
        }
        return v;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            String k = e.getKey();
            if (v instanceof String) {
                bundle.putString(k, (String) v);
            } else if (v instanceof Integer) {
                bundle.putInt(k, (Integer) v);
            } else if (v instanceof Long) {
                bundle.putLong(k, (Long) v);
            } else if (v instanceof Boolean) {
                bundle.putBoolean(k, (Boolean) v);
            } else if (v instanceof Double) {
                bundle.putDouble(k, (Double) v);
            } else if (v instanceof Float) {
                bundle.putFloat(k, (Float) v);
            } else if (v instanceof byte[]) {
                bundle.putByteArray(k, (byte[]) v);
            } else if (v instanceof Asset) {
                bundle.putParcelable(k, (Asset) v);
            } else if (v instanceof DataMap) {
                bundle.putBundle(k, ((DataMap) v).toBundle());
            } else if (v instanceof String[]) {
                bundle.putStringArray(k, (String[]) v);
            } else if (v instanceof ArrayList) {
                ArrayList<?> list = (ArrayList<?>) v;
                if (!list.isEmpty() && list.get(0) instanceof DataMap) {
                    ArrayList<Bundle> bundles = new ArrayList<>();
                    for (Object o : list) {
                        bundles.add(((DataMap) o).toBundle());
                    }
                    bundle.putParcelableArrayList(k, bundles);
                } else if (!list.isEmpty() && list.get(0) instanceof Integer) {
                    bundle.putIntegerArrayList(k, new ArrayList<>(castList(list, Integer.class)));
                } else {
                    bundle.putStringArrayList(k, new ArrayList<>(castList(list, String.class)));
                }
            } else if (v == null) {
                bundle.putString(k, null);
            }
        }
        return bundle;
    }

    private static <T> ArrayList<T> castList(ArrayList<?> list, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        for (Object o : list) {
            out.add(type.cast(o));
        }
        return out;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = map.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public long getLong(String key, long defaultValue) {
        Object v = map.get(key);
        return v instanceof Long ? (Long) v : defaultValue;
    }

    public String getString(String key) {
        Object v = map.get(key);
        return v instanceof String ? (String) v : null;
    }

    public void putAsset(String key, Asset value) {
        map.put(key, value);
    }

    public Asset getAsset(String key) {
        Object v = map.get(key);
        return v instanceof Asset ? (Asset) v : null;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object v = map.get(key);
        return v instanceof ArrayList ? (ArrayList<DataMap>) v : null;
    }

    /**
     * The bytes use this class's own tagged format, not Play services' encoding, so neither side
     * can read the other's output. The format is the entry count, then for each key in sorted
     * order its UTF key, a type byte and the value.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.writeUTF(e.getKey());
            writeValue(out, e.getValue());
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap dataMap = new DataMap();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            dataMap.map.put(key, readValue(in));
        }
        return dataMap;
    }

    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(T_NULL);
        } else if (v instanceof String) {
            out.writeByte(T_STRING);
            writeString(out, (String) v);
        } else if (v instanceof Integer) {
            out.writeByte(T_INT);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(T_LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Boolean) {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Double) {
            out.writeByte(T_DOUBLE);
            out.writeDouble((Double) v);
        } else if (v instanceof Float) {
            out.writeByte(T_FLOAT);
            out.writeFloat((Float) v);
        } else if (v instanceof byte[]) {
            out.writeByte(T_BYTES);
            writeBytes(out, (byte[]) v);
        } else if (v instanceof Asset) {
            out.writeByte(T_ASSET);
            writeBytes(out, ((Asset) v).getData());
        } else if (v instanceof DataMap) {
            out.writeByte(T_MAP);
            ((DataMap) v).write(out);
        } else if (v instanceof String[]) {
            out.writeByte(T_STRING_ARRAY);
            String[] a = (String[]) v;
            out.writeInt(a.length);
            for (String s : a) {
                writeString(out, s);
            }
        } else if (v instanceof ArrayList) {
            ArrayList<?> list = (ArrayList<?>) v;
            Object first = list.isEmpty() ? null : list.get(0);
            out.writeByte(first instanceof DataMap ? T_MAP_LIST : first instanceof Integer ? T_INT_LIST : T_STRING_LIST);
            out.writeInt(list.size());
            for (Object o : list) {
                if (o instanceof DataMap) {
                    ((DataMap) o).write(out);
                } else if (o instanceof Integer) {
                    out.writeInt((Integer) o);
                } else {
                    writeString(out, (String) o);
                }
            }
        } else {
            throw new IllegalArgumentException("Unsupported DataMap value " + v.getClass().getName());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case T_NULL:
                return null;
            case T_STRING:
                return readString(in);
            case T_INT:
                return in.readInt();
            case T_LONG:
                return in.readLong();
            case T_BOOLEAN:
                return in.readBoolean();
            case T_DOUBLE:
                return in.readDouble();
            case T_FLOAT:
                return in.readFloat();
            case T_BYTES:
                return readBytes(in);
            case T_ASSET:
                return Asset.createFromBytes(readBytes(in));
            case T_MAP:
                return read(in);
            case T_STRING_ARRAY: {
                String[] a = new String[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = readString(in);
                }
                return a;
            }
            case T_MAP_LIST:
            case T_INT_LIST:
            case T_STRING_LIST: {
                int n = in.readInt();
                ArrayList<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(type == T_MAP_LIST ? read(in) : type == T_INT_LIST ? (Object) in.readInt() : readString(in));
                }
                return list;
            }
            default:
                throw new IOException("Unknown DataMap value type " + type);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes("UTF-8"));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = readBytes(in);
        return b == null ? null : new String(b, "UTF-8");
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /**
     * Both maps are serialised on every call, so this throws IllegalArgumentException when
     * fromBundle stored a value type that writeValue rejects. Play services' DataMap compares the
     * entries directly.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && java.util.Arrays.equals(((DataMap) o).toByteArray(), toByteArray());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(toByteArray());
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
