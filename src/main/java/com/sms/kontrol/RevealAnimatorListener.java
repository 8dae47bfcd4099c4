/*
 * When a reveal animation ends, hides the info fragment's reveal container and reveal view and
 * sets its hidden flag to true; start, cancel and repeat events do nothing.
 */
package com.sms.kontrol;

import android.view.View;

import io.codetail.animation.SupportAnimator;

class RevealAnimatorListener implements SupportAnimator.AnimatorListener {
    final EstadoActualInfoFragment infoFragment;

    RevealAnimatorListener(EstadoActualInfoFragment fragment) {
        infoFragment = fragment;
    }

    @Override
    public void onAnimationStart() {}

    @Override
    public void onAnimationEnd() {
        infoFragment.fl_reveal.setVisibility(View.GONE);
        infoFragment.mRevealView.setVisibility(View.INVISIBLE);
        infoFragment.hidden = true;
    }

    @Override
    public void onAnimationCancel() {}

    @Override
    public void onAnimationRepeat() {}
}
