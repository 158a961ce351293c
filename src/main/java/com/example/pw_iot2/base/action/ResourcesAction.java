/*
 * Lets an implementer that supplies a Context read resources and system services directly. Every
 * default method routes through getContext, so it must not return null.
 */
package com.example.pw_iot2.base.action;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 *  获取资源
 */
public interface ResourcesAction {

    Context getContext();

    default Resources getResources() {
        return getContext().getResources();
    }

    default String getString(int id) {
        return getContext().getString(id);
    }

    /**
     * The format arguments are applied to the string resource in the same way as String.format.
     */
    default String getString(int id, Object... formatArgs) {
        return getResources().getString(id, formatArgs);
    }

    default Drawable getDrawable(int id) {
        // ContextCompat resolves the drawable and color in a way that also works on older API
        // levels.
        return ContextCompat.getDrawable(getContext(), id);
    }

    default int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    /**
     * Returns null when the class is not a supported system service.
     */
    default <S> S getSystemService(Class<S> serviceClass) {
        return ContextCompat.getSystemService(getContext(), serviceClass);
    }
}
