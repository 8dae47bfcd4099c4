package com.sms.kontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of README: starts the app as the host does, from the manifest's launcher activity, and prints the
 * texts its screen shows. Its name matches no test pattern, so `mvn test` leaves it out; `-Dtest=Inicio` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    @Test
    public void iniciar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        System.out.println(a.getClass().getSimpleName());
        imprimir(a.getWindow().getDecorView());
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println("  " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
                imprimir(((ViewGroup) v).getChildAt(k));
    }
}
