/*
 * Wraps a Hashtable with typed getters and puts. int keys are boxed to Integer, so put(5, x) and
 * put("5", x) make separate entries. Byte arrays are wrapped in private holders on write and
 * unwrapped by getByteArray and getByteArrayList, while plain get returns the holder itself. Typed
 * getters cast the stored value, so a value of another type throws ClassCastException; getList is
 * the exception and returns null instead. Missing keys give null from the object getters, and
 * Hashtable rejects a null value on put.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Log;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IXDictionary {
    private Hashtable map = new Hashtable();

    /**
     * Wrapper type for single byte arrays, which lets getByteArray recognise them by cast.
     */
    private static class ByteArray {
        private byte[] ba;

        ByteArray(byte[] ba) {
            this.ba = ba;
        }

        public byte[] getBytes() {
            return ba;
        }
    };

    private static class ByteArrayList {
        private byte[][] ba;

        ByteArrayList(byte[][] ba) {
            this.ba = ba;
        }

        public byte[][] getBytes() {
            return ba;
        }
    };

    public void clear() {
        map.clear();
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Only the text "true", in any case, gives true: "TRUE" gives true and "yes" gives false. A
     * missing key gives the default.
     */
    public boolean getBoolean(String key, boolean defaultValueIfNull) {
        boolean value   = defaultValueIfNull;
        String  str     = getString(key);

        if (str != null) {
            value = "true".equalsIgnoreCase(str);
        }

        return value;
    }

    public byte[] getByteArray(Object key) {
        ByteArray ba = (ByteArray)map.get(key);

        return (ba != null) ? ba.getBytes() : null;
    }

    byte[][] getByteArrayList(Object key) {
        ByteArrayList ba = (ByteArrayList)map.get(key);

        return (ba != null) ? ba.getBytes() : null;
    }

    /**
     * Any parse failure is logged and returns null instead of propagating.
     */
    public Date getDate(Object key) {
        Date date;

        try {
            date = Device.parseDateString(getString(key));
        } catch (Exception ex) {
            Log.error(ex.getMessage());
            date = null;
        }

        return date;
    }

    public Double getDouble(Object key) {
        return (Double)map.get(key);
    }

    /**
     * Text that is not a number, or a missing key, gives 0.
     */
    public double getDoubleFromString(String key) {
        double val;

        try {
            val = Double.parseDouble(getString(key));
        } catch (NumberFormatException | NullPointerException ex) {
            val = 0;
        }

        return val;
    }

    public Integer getInteger(Object key) {
        return (Integer)map.get(key);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, so a missing key also yields -1, and
     * a stored "-1" reads the same; the double variant gives 0 instead.
     */
    public int getIntegerFromString(String key) {
        int val;

        try {
            val = Integer.parseInt(getString(key));
        } catch (NumberFormatException ex) {
            val = -1;
        }

        return val;
    }

    public Vector getList(Object key) {
        Object obj = map.get(key);

        // A value of another type returns null here rather than throwing.
        return (obj instanceof Vector) ? (Vector)obj : null;
    }

    public String getString(Object key) {
        return (String)map.get(key);
    }

    public boolean hasKey(String key) {
        return map.containsKey(key);
    }

    public Enumeration keys() {
        return map.keys();
    }

    /**
     * Each int-key overload boxes the key, and the array overloads also wrap the data, so reads
     * must use the matching typed getter.
     */
    public void put(int key, Object obj) {
        map.put(new Integer(key), obj);
    }

    public void put(int key, String obj) {
        map.put(new Integer(key), obj);
    }

    public void put(int key, Vector obj) {
        map.put(new Integer(key), obj);
    }

    public void put(int key, byte[] data) {
        map.put(new Integer(key), new ByteArray(data));
    }

    public void put(int key, byte[][] data) {
        map.put(new Integer(key), new ByteArrayList(data));
    }

    /**
     * Copies the raw stored objects, holders included, so byte arrays stay readable after the
     * merge; keys already present are overwritten and a null argument is ignored.
     */
    public void put(IXDictionary dic) {
        if (dic != null) {
            Enumeration keys = dic.keys();

            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();

                map.put(key, dic.get(key));
            }
        }
    }

    public void put(String key, Object obj) {
        map.put(key, obj);
    }

    public void put(String key, byte[] data) {
        map.put(key, new ByteArray(data));
    }

    public int size() {
        return map.size();
    }

    public String toString() {
        return map.toString();
    }

}
