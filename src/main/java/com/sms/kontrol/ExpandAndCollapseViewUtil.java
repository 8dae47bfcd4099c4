package com.sms.kontrol;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view group's height from 0 to its wrapped height (expand, VISIBLE at the start) or
 * from its current height to 0 (collapse, GONE at the end).
 */
public class ExpandAndCollapseViewUtil {

    public static void expand(final ViewGroup v, int duration) {
        int anchoPadre = ((View) v.getParent()).getWidth();
        v.measure(View.MeasureSpec.makeMeasureSpec(anchoPadre, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        animar(v, ValueAnimator.ofInt(0, v.getMeasuredHeight()), duration, false);
    }

    public static void collapse(final ViewGroup v, int duration) {
        animar(v, ValueAnimator.ofInt(v.getHeight(), 0), duration, true);
    }

    /** Runs the height animation; at its end v wraps its content again, hidden first when ocultar. */
    private static void animar(final ViewGroup v, ValueAnimator animator, int duration, final boolean ocultar) {
        animator.addUpdateListener(animation -> {
            v.getLayoutParams().height = (int) animation.getAnimatedValue();
            v.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (ocultar)
                    v.setVisibility(View.GONE);
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
            }
        });
        animator.setDuration(duration);
        animator.start();
    }
}
