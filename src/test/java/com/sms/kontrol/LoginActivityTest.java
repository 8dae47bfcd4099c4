package com.sms.kontrol;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void ingresaConUsuarioYClave() {
        LoginActivity login = Sesion.ingresar(Sesion.USUARIO, Sesion.CLAVE).get();
        Intent menu = Sesion.siguiente(login);
        assertEquals(MenuPrincipalActivity.class.getName(), menu.getComponent().getClassName());
        SharedPreferences pref = Sesion.app().getSharedPreferences("datosUsuario", 0);
        assertEquals("15", pref.getString("userid", ""));
    }
}
