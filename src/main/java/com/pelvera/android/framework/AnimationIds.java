package com.pelvera.android.framework;

/**
 * Window animation styles. dialogFade is a style (windowAnimations takes a style id).
 */
public abstract class AnimationIds {
    public static int dialogFade = 2132017467;
}
