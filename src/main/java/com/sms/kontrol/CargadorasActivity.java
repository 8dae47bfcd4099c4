/*
 * Runs a three-page tabbed screen backed by a ViewPager, with a list tab (TAB_CONSULTA), a
 * vehicles tab (TAB_INFO) and a map tab (TAB_MAPA). onCreate reads the user id and URL from the
 * "datosUsuario" preferences, rebuilds the selected Movil list from a stored string set, and opens
 * OperacionesDB, which onDestroy closes. Every tab change goes through switchTab. It compares the
 * requested tab with lastTab and the stored "cargadoraSeleccionada" id, so the vehicles and map
 * tabs open only after a selection exists, and it asks the target fragment to refresh. Fragments
 * are found by the "android:switcher:<container id>:<position>" tag that FragmentPagerAdapter
 * gives its pages.
 */
package com.sms.kontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CargadorasActivity extends AppCompatActivity implements CargadorasCargadorasFragment.OnFragmentInteractionListener, CargadorasVehiculosFragment.OnInfoFragmentInteractionListener {

    //Variables de control
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private OperacionesDB db;
    TabLayout tabLayout;
    clsLog Log= new clsLog();
    String timezone="";
    StringWriter errors= new StringWriter();
    FloatingActionButton fab;
    /**
     * Static, so the user id read in onCreate is shared by every instance of this activity; it
     * stays "" until onCreate runs.
     */
    static String iduser="";
    int[] iconIntArray={R.drawable.ic_view_list_white_24px,R.drawable.ic_refresh_white_24px,R.drawable.ic_refresh_white_24px};
    private String URL="";
    List<Movil> movilesSeleccionados;
    Funciones funciones;
    private Cursor cursor;
    /**
     * The tab switchTab treats as the previous one; it starts at TAB_CONSULTA because the pager
     * first shows page 0.
     */
    int lastTab=0;
    SharedPreferences pref=null;

    /**
     * These positions must match the cases in SectionsPagerAdapter.getItem and getPageTitle, and
     * the count of 3 in getCount.
     */
    final int TAB_CONSULTA=0;
    final int TAB_INFO=1;
    final int TAB_MAPA =2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.blueAccent_NoActionBar);
        getWindow().setEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.fade_transition));
        getWindow().setReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.explode));
        setContentView(R.layout.activity_cargadoras);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Instancia el adaptado de las pestaña y lo asigna al gestor del fragment tab
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Set up the ViewPager with the sections adapter.
        mViewPager= (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout=(TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab selection, whether by the user or by the pager, is handled by switchTab
                // with that tab's position.
                switchTab(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        //Obtenemos los datos necesarias para las llamadas
        pref=getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        // The current field values ("") serve as defaults, so missing keys leave empty strings
        // rather than null.
        iduser=pref.getString("userid",iduser).toString();
        URL=pref.getString("URL",URL).toString();




        movilesSeleccionados=new ArrayList<>();
        // getStringSet gives null when nothing was saved, so the list then stays empty; otherwise
        // each stored id becomes a Movil with an empty second value, in the set's iteration order.
        Set<String> m=getMovilesSeleccionadosSet();
        if(m!=null){
            List<String> ml=new ArrayList<>(m);
            Movil movil=null;
            for (int i=0;i<ml.size();i++){
                movil=new Movil(ml.get(i),"");
                movilesSeleccionados.add(movil);
            }
        }



        funciones= new Funciones();




        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Hidden at start; switchTab shows it only when moving from the vehicles tab to the map
        // tab and hides it again on every later switch.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks on any tab other than the map do nothing.
                if(mViewPager.getCurrentItem()==TAB_MAPA){
                    // The lookup returns null if the pager has not created the map page yet, so
                    // that case is logged and the user is told.
                    CargadorasMapaFragment fragmentMap=(CargadorasMapaFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + TAB_MAPA);

                    if (fragmentMap!=null) {
                        fragmentMap.sincronizar();
                    }else {
                        Log.appendLog(getString(R.string.error_cargadora_fab), "mkontrol_log.txt", getApplicationContext());
                        Toast.makeText(getApplicationContext(), getString(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    }

                }


            }
        });



        // If construction or open throws, the stack trace goes to the log file and the screen
        // stays usable without a database; onDestroy checks db for null to allow this.
        try{
            db = new OperacionesDB(getApplicationContext());
            db.open();
        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al iniciar el módulo de Estado actual. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
        }





    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Plays the return transition set in onCreate before the activity closes.
                finishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }




    @Override
    public void onFragmentInteraction(String radio_cargadora,String id_cargadora,String nombre_cargadora) {

        // commit writes synchronously, so switchTab below already reads the new id from
        // preferences.
        SharedPreferences.Editor editor=pref.edit();
        editor.putString("radioCargadora",radio_cargadora);
        editor.putString("cargadoraSeleccionada",id_cargadora);
        editor.putString("cargadoraSeleccionadaNombre",nombre_cargadora);
        editor.commit();

        // Example: with lastTab at TAB_CONSULTA and a non-empty id, switchTab calls sincronizar on
        // the vehicles fragment and moves the pager. The lookup below then calls sincronizar once
        // more.
        switchTab(TAB_INFO);

        CargadorasVehiculosFragment fragmentInfo=(CargadorasVehiculosFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + TAB_INFO);
        if (fragmentInfo!=null) {
            fragmentInfo.sincronizar();
        }else{
            Log.appendLog("La comunnicación con la activida y el fragment ha fallado. CargadorasVehiculosFragment es nulo.", "mkontrol_log.txt", getApplication());
            Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public List<Movil> onInfoFragmentInteraction() {
        // Returns the activity's own list, so a fragment that changes it changes what later
        // callers receive.
        return movilesSeleccionados;
    }

    /**
     * Example: with lastTab 0, a request for 2 and stored id "5", preferences get lastTab 0, the
     * field stays 0 and the pager moves to page 2. With an empty id, the pager goes back to page
     * 0, a Snackbar warns, and the method returns without reaching the final setCurrentItem.
     */
    public void switchTab(int tabSeleccionado){

        // An empty string means no selection has been made yet, which blocks the vehicles and map
        // tabs.
        String id_cargadora = pref.getString("cargadoraSeleccionada", "");
        fab.hide();
        SharedPreferences.Editor editor=pref.edit();
        // Cleared to -1 on every call, so only the list-to-map branch leaves a real origin tab in
        // preferences.
        editor.putInt("lastTab",-1);
        editor.commit();

        //Desde que pestaña procede.
        if(lastTab==TAB_CONSULTA && tabSeleccionado==TAB_INFO){
            if(id_cargadora.equals("")){
                mViewPager.setCurrentItem(TAB_CONSULTA);
                Snackbar.make(tabLayout, getString(R.string.warning_seleccion_cargadora), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                return;
            }else{
                lastTab=tabSeleccionado;
                CargadorasVehiculosFragment fragmentInfo=(CargadorasVehiculosFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + TAB_INFO);
                if (fragmentInfo!=null) {
                    fragmentInfo.sincronizar();
                }
            }
        }else if(lastTab==TAB_INFO && tabSeleccionado==TAB_CONSULTA){
            lastTab=tabSeleccionado;
        }else if(lastTab==TAB_CONSULTA && tabSeleccionado==TAB_MAPA){
            if(id_cargadora.equals("")){
                mViewPager.setCurrentItem(TAB_CONSULTA);
                Snackbar.make(tabLayout, getString(R.string.warning_seleccion_cargadora), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                return;
            }else {
                //Guardamos la pestaña desde la que se accede al mapa para volver desde ella.
                editor = pref.edit();
                // lastTab is not updated in this branch, so it stays TAB_CONSULTA while the map is
                // shown.
                editor.putInt("lastTab", lastTab);
                editor.commit();
            }
        }else if(lastTab==TAB_INFO && tabSeleccionado==TAB_MAPA){
            if(id_cargadora.equals("")){
                mViewPager.setCurrentItem(TAB_CONSULTA);
                Snackbar.make(tabLayout, getString(R.string.warning_seleccion_cargadora), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                return;
            }else{
                lastTab=tabSeleccionado;

                // This is the one branch that shows the FAB, which the map page uses to call
                // sincronizar.
                fab.show();

                CargadorasMapaFragment fragmentMap=(CargadorasMapaFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + TAB_MAPA);
                if (fragmentMap!=null) {
                    // Skipped silently when the map page has not been created yet.
                    fragmentMap.mostrar_elementos();
                }

            }

        }else if(lastTab==TAB_MAPA && tabSeleccionado==TAB_INFO){
            lastTab=tabSeleccionado;
            CargadorasVehiculosFragment fragmentInfo=(CargadorasVehiculosFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + TAB_INFO);
            if (fragmentInfo!=null) {
                fragmentInfo.sincronizar();
            }
        }else if(lastTab==TAB_MAPA && tabSeleccionado==TAB_CONSULTA){
            lastTab=tabSeleccionado;
        }
        // Reached by every transition that did not return early, including reselecting the current
        // tab, where no branch matches and nothing else happens.
        mViewPager.setCurrentItem(tabSeleccionado);

    }



    /**
     * Returns null when "movilesSeleccionados" was never saved; onCreate checks for this.
     */
    public Set<String> getMovilesSeleccionadosSet(){
        Set<String> movilesSeleccionados=pref.getStringSet("movilesSeleccionados",null);
        return movilesSeleccionados;
    }

    /**
     * SectionsPagerAdapter interno de la actividad que permite gestionar las añadir los fragment a las distintas pestañs
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each position maps to a new fragment, and the pager then tags it by position, which is
         * what the findFragmentByTag lookups rely on.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            // Para identificar el tab:
            switch (position) {
                case TAB_CONSULTA:
                    return new CargadorasCargadorasFragment();
                case TAB_INFO:
                    return new CargadorasVehiculosFragment();
                case TAB_MAPA:
                    return new CargadorasMapaFragment();
                default:
                    // Because getCount returns 3, the pager asks only for positions 0 to 2, so
                    // this branch is reached only for other positions.
                    return PlaceholderFragment.newInstance(position + 1);
            }

        }


        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside the three tabs gives a null title.
            String titulo=null;
            // Para identificar el tab:
            switch (position) {
                case TAB_CONSULTA:
                    titulo=getString(R.string.title_tab_cargadoras);
                    break;
                case TAB_INFO:
                    titulo=getString(R.string.title_tab_vehiculos);
                    break;
                case TAB_MAPA:
                    titulo=getString(R.string.title_tab_mapa);
                    break;
                default:
                    titulo=null;
            }

            return titulo;

        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Bundle key that newInstance uses to store the section number, which onCreateView does
         * not read.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the same layout for every section number, with attachToRoot false so the
            // pager attaches the view itself.
            View rootView = inflater.inflate(R.layout.activity_estado_actual, container, false);

            return rootView;
        }
    }

    public interface OnSearchListener {
        public void onNewsItemPicked(int id);
    }
}
