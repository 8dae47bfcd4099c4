/*
 * Shows the user's notifications in two tabs, the first for simple notifications (type 1) and the
 * second for detailed ones (type 2), each shown by its own fragment in a FragmentTabHost. onCreate
 * reads the user's settings from the "datosUsuario" preferences, styles the action bar, builds the
 * tabs and their badges, and deletes the user's detailed notifications. onResume cancels the
 * system notification whose ID is stored in preferences, reopens the tab saved there and refreshes
 * the badge counts from the database. The database is opened in onCreate and closed in onDestroy,
 * and failures are appended to a log file instead of being rethrown.
 */
package com.sms.kontrol.notificaciones;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.MenuItem;
import android.widget.TabWidget;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sms.kontrol.MenuPrincipalActivity;
import com.sms.kontrol.OperacionesDB;
import com.sms.kontrol.R;
import com.sms.kontrol.extras.BadgeView;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;

import me.leolin.shortcutbadger.ShortcutBadger;

public class frmNotificacion extends AppCompatActivity implements  ViewPager.OnPageChangeListener {
	
	private ViewPager                   mViewPager;
	
	/**
	 * Both codes are passed to the database as strings and match the tab order, so type 1 is tab
	 * index 0 and type 2 is tab index 1.
	 */
	public static final int                NOTIFICACION_SIMPLE  = 1;
	public static final int                NOTIFICACION_DETALLADA  = 2;
	int                 requestCode                = 0;
	/**
	 * Holds the saved tab as "1" or "2", written by onTabSelected and read back in onResume.
	 */
	String              tipoNotificacion           = "";
	String              iduser;
	SharedPreferences   pref;

	private OperacionesDB  db;
	
	private FragmentTabHost tabHost;
	/**
	 * Every catch block reuses this one writer, so each logged text also contains all traces
	 * written to it before.
	 */
	StringWriter   errors      = new StringWriter();
	clsLog         Log         = new clsLog();
    int            plataforma  = 0;
    BadgeView      badgeTab0;
    BadgeView      badgeTab1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	 
		try
		{
		    // The connection stays open until onDestroy, and every query in this class, including
		    // the badge refresh, relies on it.
		    db           = new OperacionesDB(this);
		    db.open();
		    
			pref         = getApplicationContext().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
			// The fallbacks are the fields' current values, so a missing type stays empty and a
			// missing user id stays null.
			tipoNotificacion = pref.getString("tipoNotificacion", tipoNotificacion).toString();
		    iduser           = pref.getString("userid", iduser).toString();
            // The default of 0 matches neither branch below, so the default theme and colours are
            // kept.
            plataforma       = pref.getInt("plataforma", plataforma);
		    	
    		ActionBar actionBar = getSupportActionBar();
    		actionBar.setTitle("Notificaciones");
    		actionBar.setSubtitle("Detalle de notificaciones");
		    			    
    		/*Tema y colores para las plataformas 1 y 2.*/
    		if (plataforma == 1 || plataforma == 2)
    		{
        		setTheme(R.style.MyRandomTheme_Theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.azul_2));
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3E66AB")));
        	}
        		
    		/*Transiciones entre activities*/
			getWindow().setEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.fade_transition));
			getWindow().setReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.explode));
			getWindow().setExitTransition(TransitionInflater.from(this).inflateTransition(R.transition.explode));
	        	
	        setContentView(R.layout.frmnotificacion);
	    
	        tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);  
		    // Setup must run before addTab, because it connects the host to the fragment manager
		    // and to the tabcontent container.
		    tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		    
		    // The order of these calls fixes the tab indices that onResume restores by subtracting
		    // 1 from the saved type.
		    tabHost.addTab(  tabHost.newTabSpec("tab1").setIndicator(getString(R.string.strInfoNotiTipo1)), rptNotificacionT1.class, null);
		    tabHost.addTab(  tabHost.newTabSpec("tab2").setIndicator(getString(R.string.strInfoNotiTipo2)), rptNotificacionT2.class, null);
		    
		    if(tipoNotificacion.equals("2")){
		    }
		    
		    TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		    // The badges attach to tab indicators by index, so they must be created after both
		    // tabs have been added.
		    badgeTab0                = new BadgeView(this, tabWidget, 0);
		    badgeTab1                = new BadgeView(this, tabWidget, 1);
		    
		    // Limpia las notificaciones detalladas del usuario.
		    db.deleteNotifications(String.valueOf(NOTIFICACION_DETALLADA)   , iduser);
		}
		catch(Exception e)
		{
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog( errors.toString(), "mkontrol_log.txt" , getApplication() );
		}
	}
	
	@Override
	public void onPageSelected(int position) {
	    getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	public void onTabReselected(TabLayout.Tab tab, FragmentTransaction ft) {}

	/**
	 * Saves the position plus 1 as the type (position 0 becomes "1"), so onResume can reopen the
	 * same tab later; commit writes it synchronously.
	 */
	public void onTabSelected(TabLayout.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
        SharedPreferences.Editor editor = pref.edit();
		editor.putString("tipoNotificacion", String.valueOf((tab.getPosition() + 1)));
        editor.commit();
	}

	public void onTabUnselected(TabLayout.Tab tab, FragmentTransaction ft) {}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) {
        case android.R.id.home:
            /*Accion para aplicar en el boton icono.*/
            regresar();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * Maps positions 0 and 1 to the two report fragments; getCount limits it to two pages, and any
	 * other position returns null.
	 */
	public class PagerAdapter extends FragmentPagerAdapter
	{
	
	    public PagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	
	   /*Cantidad de fragments que se van a instanciar*/
	   @Override
	   public int getCount() {return 2;}
	
	   @Override
	   public Fragment getItem(int position)
	   {
	      switch (position) {
	      case 0:
	         return new rptNotificacionT1();
	      case 1:
	         return new rptNotificacionT2();
	      }
	      return null;
	   }
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			/*Limpia la notificacion enviada.*/
	        notificationManager.cancel(pref.getInt("notificationID",0));

	        tipoNotificacion = pref.getString("tipoNotificacion", tipoNotificacion).toString();
		    // A saved "2" selects tab 1; an empty saved value makes parseInt throw, so the catch
		    // below shows the toast and the badge refresh is skipped.
		    tabHost.setCurrentTab(Integer.parseInt(tipoNotificacion) - 1);
		    actualizarBadgeView();
		}
		catch (Exception e) {
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(this, "Lo sentimos ha ocurrido un error. Para m\u00e1s detalle sobre el error verif\u00ecque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
			Log.appendLog( errors.toString(), "mkontrol_log.txt" , getApplication() );
		}
	}
	
	public ViewPager getViewPager(){return mViewPager; }

	public void regresar()
	{
		Intent regresar = new Intent(frmNotificacion.this, MenuPrincipalActivity.class);
		// REORDER_TO_FRONT brings an existing main menu instance forward instead of stacking a new
		// one, and finish then removes this screen.
		regresar.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(regresar);
		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	    // The null check covers an onCreate that failed before the database was assigned.
	    if(db != null)
	    {
	    	db.close();
	    }
	}

	/**
	 * Counts pending notifications per type, sets each badge's text, and shows the badge only when
	 * its count is above zero, so 0 hides it and 3 shows "3".
	 */
	public void actualizarBadgeView()
	{
        int cantidadTab0 = db.consultarNotificacionesPendientes(String.valueOf(NOTIFICACION_SIMPLE));
        badgeTab0.setText("" + cantidadTab0);
        if(cantidadTab0 > 0)
        {
            badgeTab0.show();
        }
        else
        {
            badgeTab0.hide();
        }

        int cantidadTab1 = db.consultarNotificacionesPendientes(String.valueOf(NOTIFICACION_DETALLADA));
        badgeTab1.setText("" + cantidadTab1);
        if(cantidadTab1 > 0)
        {
            badgeTab1.show();
        }
        else
        {
            badgeTab1.hide();
        }

        // The launcher icon count comes from a third query with its own argument, separate from
        // the two tab counts.
        ShortcutBadger.applyCount(this, db.consultarNotificacionesPendientes(""));
	}
}
