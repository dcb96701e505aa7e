/*
 * Offers static start, cancel and end hooks whose bodies are empty, so a call leaves both the
 * listener and the animation untouched.
 */
package app.core;

import android.animation.Animator;

public abstract class AnimatorDispatcher {

    // No-op hooks.
    public static void dispatchAnimationStart(AnimatorCallbacks listener, Animator animation) {
    }

    public static void dispatchAnimationCancel(AnimatorCallbacks listener, Animator animation) {
    }

    public static void dispatchAnimationEnd(AnimatorCallbacks listener, Animator animation) {
    }
}
