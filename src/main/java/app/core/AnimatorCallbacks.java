/*
 * Adds no members of its own, so implementers supply the standard Animator.AnimatorListener
 * callbacks.
 */
package app.core;

import android.animation.Animator;

public interface AnimatorCallbacks extends Animator.AnimatorListener {
}
