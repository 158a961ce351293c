/*
 * Gives any class that can supply a Bundle typed, null-tolerant readers over it. Each reader first
 * calls getBundle and returns the fallback when it is null: the given default, 0 or false for
 * primitives, and null for strings, lists and objects. Otherwise it defers to the matching Bundle
 * getter, which also returns the fallback when the key is missing.
 */
package com.example.pw_iot2.base.action;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *  Bundle 传值存值
 */
public interface BundleAction {

    Bundle getBundle();

    /**
     * A missing key and a null bundle both give 0, so a stored 0 cannot be told apart from
     * absence.
     */
    default int getInt(String key) {
        return getInt(key, 0);
    }

    default int getInt (String key, int defaultValue) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return defaultValue;
        }
        return bundle.getInt(key, defaultValue);
    }

    default long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * The default is taken as an int and widened to long, so defaults outside the int range cannot
     * be passed.
     */
    default long getLong (String key, int defaultValue) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return defaultValue;
        }
        return bundle.getLong(key, defaultValue);
    }

    default float getFloat(String key) {
        return getFloat(key, 0);
    }

    default float getFloat (String key, int defaultValue) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return defaultValue;
        }
        return bundle.getFloat(key, defaultValue);
    }

    default double getDouble(String key) {
        return getDouble(key, 0);
    }

    default double getDouble (String key, int defaultValue) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return defaultValue;
        }
        return bundle.getDouble(key, defaultValue);
    }

    default boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    default boolean getBoolean (String key, boolean defaultValue) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return defaultValue;
        }
        return bundle.getBoolean(key, defaultValue);
    }

    /**
     * Returns null both when there is no bundle and when the key is absent.
     */
    default String getString(String key) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return null;
        }
        return bundle.getString(key);
    }

    /**
     * The element type is inferred from the caller's assignment, so a stored object of another
     * Parcelable type fails with ClassCastException at the caller, not here.
     */
    @SuppressWarnings("unchecked")
    default<P extends Parcelable> P getParcelable(String key) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return null;
        }

        return bundle.getParcelable(key);
    }

    @SuppressWarnings("unchecked")
    default<S extends Serializable> S getSerializable(String key) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return null;
        }

        // The unchecked cast is not verified at runtime, so a mismatched Serializable only fails
        // where the caller uses the result.
        return (S) bundle.getSerializable(key);
    }

    default ArrayList<String> getStringArrayList(String key) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return null;
        }

        return bundle.getStringArrayList(key);
    }

    default ArrayList<Integer> getIntegerArrayList(String key) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            return null;
        }

        return bundle.getIntegerArrayList(key);
    }
}
