/*
 * Maps shared names to window animation style resource ids, with -1 and 0 kept apart from the real
 * style ids.
 */
package com.example.pw_iot2.base.action;

import com.example.pw_iot2.R;

/**
 *  过场动画
 */
public interface AnimAction {

    int ANIM_DEFAULT = -1;

    int ANIM_EMPTY = 0;

    int ANIM_BOTTOM = R.style.BottomAnimStyle;

    int ANIM_LEFT = R.style.LeftAnimStyle;

    int ANIM_RIGHT = R.style.RightAnimStyle;

    int ANIM_TOP = R.style.TopAnimStyle;

    int ANIM_IOS = R.style.IOSAnimStyle;

    int ANIM_SCALE = R.style.ScaleAnimStyle;

    /**
     * Points at the platform's own toast animation rather than an app style.
     */
    int ANIM_TOAST = android.R.style.Animation_Toast;
}
