package com.sms.kontrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * "Estado actual": the tabs Consulta (pick vehicles), Info (their last report) and Mapa. The
 * fragments find each other by the pager's own tags, "android:switcher:" + R.id.viewpager + ":" +
 * position. The pick made on Consulta reaches Info and Mapa through the table
 * estado_actual_movil_seleccionado, which this activity writes when Consulta is left.
 * Opened with the String extra currentTab="2" (speed report, vehicle-event notification) it starts
 * on the map, and the map fragment reads idMovil and the other extras from the intent itself.
 */
public class EstadoActualActivity extends AppCompatActivity implements
        EstadoActualConsultaFragment.OnFragmentInteractionListener,
        EstadoActualInfoFragment.OnInfoFragmentInteractionListener {

    static final int TAB_CONSULTA = 0;
    static final int TAB_INFO = 1;
    static final int TAB_MAPA = 2;
    /** Age of the last update after which esTiempoActualizar says a new sync is due (as Info's swipe lock). */
    static final long INTERVALO_ACTUALIZACION = 120 * 1000;

    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private TextView tvUltimaActualizacion;
    private OperacionesDB db;
    private int tabActual = TAB_CONSULTA;
    private Boolean flagExcVelocidad = false;
    /** elapsedRealtime of the last stored vehicle update, -1 before any. */
    private long ultimaActualizacion = -1;
    /** A new pick was stored and the map / Info has not loaded it yet. */
    private boolean mapaPendiente = false;
    private boolean infoPendiente = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estado_actual);
        db = new OperacionesDB(this);
        db.open();
        SharedPreferences pref = getSharedPreferences("datosUsuario", MODE_PRIVATE);
        // The map loads by itself only when "lastTab" is TAB_CONSULTA; here the loads are started
        // by switchTab, so a value left by CargadorasActivity must not start one.
        pref.edit().putInt("lastTab", -1).commit();
        if (savedInstanceState == null) {
            // A new screen starts with nothing picked (Consulta starts empty too).
            db.deleteEstadoActualMovilSeleccionado();
        }

        tvUltimaActualizacion = findViewById(R.id.tv_ultima_actualizacion);
        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(new PaginasAdapter(getSupportFragmentManager()));
        tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_estado_consulta));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_estado_info));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_estado_mapa));

        String currentTab = getIntent().getStringExtra("currentTab");
        if (currentTab != null) {
            try {
                int tab = Integer.parseInt(currentTab);
                if (tab >= TAB_CONSULTA && tab <= TAB_MAPA) {
                    tabActual = tab;
                }
            } catch (NumberFormatException e) {
                // Any other value keeps the first tab.
            }
        }
        mViewPager.setCurrentItem(tabActual, false);
        tabLayout.getTabAt(tabActual).select();

        // A tap on a tab goes through switchTab before the pager moves; a swipe moves the pager,
        // which selects the tab, which calls switchTab as well.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchTab(tab.getPosition(), null, false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

    /**
     * Moves to a tab. Leaving Consulta stores its pick (or stays there, with a warning, when
     * nothing is picked); then Info is synced when it is the target, and the map when it has not
     * loaded the new pick yet.
     *
     * @param idMovil      no caller passes a vehicle (always null); the map is told by the caller
     * @param sincronizado true when the caller has already synced the target tab itself
     */
    public void switchTab(int tab, String idMovil, boolean sincronizado) {
        if (tab == tabActual) {
            return;
        }
        int desde = tabActual;
        if (desde == TAB_CONSULTA) {
            EstadoActualConsultaFragment consulta = (EstadoActualConsultaFragment) pagina(TAB_CONSULTA);
            if (consulta != null) {
                List<Movil> seleccion = consulta.obtener_vehiculos_seleccionados();
                if (seleccion.isEmpty()) {
                    mViewPager.setCurrentItem(TAB_CONSULTA);
                    tabLayout.getTabAt(TAB_CONSULTA).select();
                    Toast.makeText(this, getString(R.string.msjNoseleccionVehiculo), Toast.LENGTH_LONG).show();
                    return;
                }
                guardarSeleccion(seleccion);
            }
        }
        tabActual = tab;
        mViewPager.setCurrentItem(tab);
        tabLayout.getTabAt(tab).select();

        if (tab == TAB_INFO && infoPendiente && !sincronizado) {
            EstadoActualInfoFragment info = (EstadoActualInfoFragment) pagina(TAB_INFO);
            if (info != null) {
                info.sincronizar(null, false);
                infoPendiente = false;
            }
        } else if (tab == TAB_MAPA && mapaPendiente) {
            EstadoActualMapaFragment mapa = (EstadoActualMapaFragment) pagina(TAB_MAPA);
            if (sincronizado) {
                mapaPendiente = false;
            } else if (mapa != null) {
                mapa.sincronizar("", false, false, false, true);
                mapaPendiente = false;
            }
        }
    }

    /** Writes the pick into estado_actual_movil_seleccionado, the table Info and Mapa read. */
    private void guardarSeleccion(List<Movil> seleccion) {
        db.deleteEstadoActualMovilSeleccionado();
        for (Movil movil : seleccion) {
            db.insertarEstadoActualMovilSeleccionado(Integer.parseInt(movil.getId()), movil.getNombre());
        }
        mapaPendiente = true;
        infoPendiente = true;
        // A new pick ends the single-vehicle view opened from a speed report or a notification:
        // without extras the map no longer replaces the pick with that vehicle.
        flagExcVelocidad = false;
        getIntent().replaceExtras((Bundle) null);
    }

    private Fragment pagina(int posicion) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + posicion);
    }

    public Boolean getFlagExcVelocidad() {
        return flagExcVelocidad;
    }

    public void setFlagExcVelocidad(Boolean flagExcVelocidad) {
        this.flagExcVelocidad = flagExcVelocidad != null && flagExcVelocidad;
    }

    /** Called for every vehicle update that was stored; shows its time. */
    public void setUltimaActualizacion() {
        ultimaActualizacion = SystemClock.elapsedRealtime();
        String hora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
        tvUltimaActualizacion.setText(getString(R.string.ultima_actualizacion, hora));
    }

    /** True before any update and once the last one is INTERVALO_ACTUALIZACION old. */
    public boolean esTiempoActualizar() {
        return ultimaActualizacion < 0 || SystemClock.elapsedRealtime() - ultimaActualizacion >= INTERVALO_ACTUALIZACION;
    }

    @Override
    public void onFragmentInteraction(String uri) {
        // Required by EstadoActualConsultaFragment.onAttach; the fragment never calls it.
    }

    @Override
    public List<Movil> onInfoFragmentInteraction() {
        EstadoActualConsultaFragment consulta = (EstadoActualConsultaFragment) pagina(TAB_CONSULTA);
        return consulta != null ? consulta.obtener_vehiculos_seleccionados() : new ArrayList<Movil>();
    }

    private static class PaginasAdapter extends FragmentPagerAdapter {

        PaginasAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_CONSULTA:
                    return new EstadoActualConsultaFragment();
                case TAB_INFO:
                    return new EstadoActualInfoFragment();
                default:
                    return new EstadoActualMapaFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
