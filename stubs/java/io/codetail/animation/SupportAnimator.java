// Stand-in for io.codetail.animation.SupportAnimator of the CircularReveal library, which no registry serves: only the members this app uses.
package io.codetail.animation;

public abstract class SupportAnimator {

    public interface AnimatorListener {
        void onAnimationStart();
        void onAnimationEnd();
        void onAnimationCancel();
        void onAnimationRepeat();
    }
}
