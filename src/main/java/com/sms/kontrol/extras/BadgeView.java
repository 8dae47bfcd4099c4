package com.sms.kontrol.extras;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Small count label (red rounded background, white text) pinned on a view. Given a TabWidget,
 * it is pinned on that widget's tab number tabIndex. Hidden until show() is called.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target, int tabIndex) {
        super(context);
        float d = context.getResources().getDisplayMetrics().density;
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(Color.RED);
        fondo.setCornerRadius(8 * d);
        setBackground(fondo);
        setTextColor(Color.WHITE);
        setTextSize(12);
        setGravity(Gravity.CENTER);
        setPadding((int) (5 * d), 0, (int) (5 * d), 0);
        setVisibility(View.GONE);

        if (target instanceof TabWidget) {
            target = ((TabWidget) target).getChildTabViewAt(tabIndex);
        }
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (target instanceof ViewGroup) {
            ((ViewGroup) target).addView(this, lp);
        } else if (target != null && target.getParent() instanceof ViewGroup) {
            // Wrap the target in a FrameLayout at its place, with the badge on its top right.
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetLp = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout contenedor = new FrameLayout(context);
            contenedor.addView(target);
            contenedor.addView(this, new FrameLayout.LayoutParams(
                    lp.width, lp.height, Gravity.TOP | Gravity.END));
            parent.addView(contenedor, index, targetLp);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
