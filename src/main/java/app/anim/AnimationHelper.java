/*
 * Turns transition names, tokens written like "##LEFT##", into view animations.
 * getDirectionalTransitionId gives the enter or exit resource for a slide direction, and
 * getAnimationResId maps a wider set of names to one animation resource. createAnimation builds
 * the Animation itself: it uses Rotate3dAnimation for the two 3D rotation names and otherwise
 * loads the resource chosen by getAnimationResId. Every method is static and no state is kept
 * between calls.
 */
package app.anim;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import transition.TransitionType;

public abstract class AnimationHelper {
    // Picks the enter or exit animation for the given slide name; 0 when there is none.
    public static int getDirectionalTransitionId(boolean isScreenIn, String slide) {

        // Null and empty names both return 0 here, before the switch, which would throw on a null
        // string.
        if (TextUtils.isEmpty(slide))
            return 0;

        // Each direction pairs an enter and an exit resource. For LEFT the entering screen uses
        // leftIn while the leaving one uses rightOut, and RIGHT mirrors that. ALPHA and FADE are
        // synonyms.
        switch (slide) {
            case "##LEFT##":
                return isScreenIn ? TransitionType.leftIn : TransitionType.rightOut;
            case "##RIGHT##":
                return isScreenIn ? TransitionType.rightIn : TransitionType.leftOut;
            case "##ZOOM##":
                return isScreenIn ? TransitionType.zoomIn : TransitionType.zoomOut;
            case "##TOP##":
                return isScreenIn ? TransitionType.topIn : TransitionType.topOut;
            case "##BOTTOM##":
                return isScreenIn ? TransitionType.bottomIn : TransitionType.bottomOut;
            case "##GROW##":
                return isScreenIn ? TransitionType.grow : TransitionType.shrink;
            case "##ROTATE##":
                return isScreenIn ? TransitionType.rotateEnter : TransitionType.rotateExit;
            case "##ALPHA##":
            case "##FADE##":
                return isScreenIn ? TransitionType.alphaIn : TransitionType.alphaOut;
        }
        // Unrecognised names also give 0, meaning no animation, rather than a default.
        return 0;
    }

    /**
     * Unlike getDirectionalTransitionId, a null name throws NullPointerException at the switch.
     * Any unknown name falls back to alphaIn, so the result is always a resource that
     * createAnimation can load.
     */
    public static int getAnimationResId(String transitionName) {
        switch (transitionName) {
            case "##PUSH_IN##":
                return TransitionType.pushIn;
            case "##PUSH_OUT##": {
                return TransitionType.pushOut;
            }
            case "##PUSH_DOWN_IN##": {
                return TransitionType.pushDownIn;
            }
            case "##PUSH_DOWN_OUT##": {
                return TransitionType.pushDownOut;
            }
            case "##FADE_IN##":
            case "##ALPHA_IN##":
                return TransitionType.alphaIn;
            case "##FADE_OUT##":
            case "##ALPHA_OUT##":
                return TransitionType.alphaOut;
            case "##BOTTOM_IN##":
                return TransitionType.bottomIn;
            case "##BOTTOM_OUT##":
                return TransitionType.bottomOut;
            case "##TOP_IN##":
                return TransitionType.topIn;
            case "##TOP_OUT##":
                return TransitionType.topOut;
            // The bare LEFT and RIGHT names resolve to their enter animations here, whatever
            // direction the screen moves.
            case "##LEFT_IN##":
            case "##LEFT##":
                return TransitionType.leftIn;
            case "##LEFT_OUT##":
                return TransitionType.leftOut;
            case "##RIGHT_IN##":
            case "##RIGHT##":
                return TransitionType.rightIn;
            case "##RIGHT_OUT##":
                return TransitionType.rightOut;
            case "##ZOOM_IN##":
                return TransitionType.zoomIn;
            case "##ZOOM_OUT##":
                return TransitionType.zoomOut;
            case "##BOUNCE_TOP##":
                return TransitionType.bounceTop;
            case "##BOUNCE_BOTTOM##":
                return TransitionType.bounceBottom;
            case "##BOUNCE##":
                return TransitionType.bounce;
            case "##GROW##":
                return TransitionType.grow;
            case "##SHRINK##":
                return TransitionType.shrink;
            case "##MOVE_AWAY##":
                return TransitionType.moveAway;
            case "##ROTATE_IN##":
                return TransitionType.rotateIn;
            case "##ROTATE_OUT##":
                return TransitionType.rotateOut;
        }
        return TransitionType.alphaIn;
    }

    /**
     * The transition must be non-null because of the equals calls below.
     */
    public static Animation createAnimation(Context context, String transition, int duration) {
        // The application context is the one used for the window service lookup and for the
        // resource load.
        context = context.getApplicationContext();
        Animation enterAnimation = null;
        // The two 3D names run as a pair with the same duration. The exit turns from 0 to 90
        // degrees at once, and the enter turns from 270 to 360 after a start offset equal to
        // duration. With duration 300, the exit runs from 0 to 300 ms and the enter from 300 to
        // 600 ms, so the new view appears edge-on as the old one turns away.
        if (transition.equals("##ROTATE3D_IN##")) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                throw new NullPointerException("Cannot obtain WindowManager instance");
            }
            Display direction = windowManager.getDefaultDisplay();
            // The pivot is the horizontal middle of the default display at the top edge, and depth
            // 0 means no movement along Z.
            enterAnimation = new Rotate3dAnimation(270f, 360f, direction.getWidth() / 2f, 0, 0, false);
            enterAnimation.setStartOffset(duration);
            enterAnimation.setFillAfter(false);
        } else if (transition.equals("##ROTATE3D_OUT##")) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                throw new NullPointerException("Cannot obtain WindowManager instance");
            }
            Display direction = windowManager.getDefaultDisplay();
            enterAnimation = new Rotate3dAnimation(0, 90f, direction.getWidth() / 2f, 0, 0, false);
            enterAnimation.setStartOffset(0);
            enterAnimation.setFillAfter(false);
        }

        // Every other name, including unknown ones, loads an XML animation through
        // getAnimationResId.
        if (enterAnimation == null) {
            enterAnimation = AnimationUtils.loadAnimation(context, getAnimationResId(transition));
        }

        // A negative duration means the default of 600 ms. Zero is kept and gives an instant
        // animation.
        if (duration >= 0) {
            enterAnimation.setDuration(duration);
        } else {
            enterAnimation.setDuration(600);
        }

        return enterAnimation;
    }
}
