/*
 * Shows the speeding report screen as a ViewPager with a single rptVelocidad page, mirrored by a
 * single action-bar tab. onCreate reads the stored platform value, installs window transitions,
 * wires the pager adapter and page listener, styles the action bar, and adds the tab last. Page
 * changes push the position into the action bar's selected item, and tab selections push it back
 * into the pager, which keeps the two in step. The Up button closes the activity.
 */
package com.sms.kontrol;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class VelocidadActivity extends AppCompatActivity implements
        ViewPager.OnPageChangeListener, ActionBar.TabListener{

    private ViewPager mViewPager;
    private int mToolbarHeight;
    int requestCode=0; 
	SharedPreferences pref;
	/**
	 * Starts at 0; after onCreate it holds the stored platform value, and only 1 or 2 turn on the
	 * blue styling.
	 */
	int plataforma=0;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.frmvelocidad);



		pref = getApplicationContext().getSharedPreferences("datosUsuario", MODE_PRIVATE);
		// The field's current value, 0, serves as the default when the preference was never saved.
		plataforma = pref.getInt("plataforma", plataforma);


		getWindow().setEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.fade_transition));
		getWindow().setReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.explode));
		getWindow().setExitTransition(TransitionInflater.from(this).inflateTransition(R.transition.explode));

		PagerAdapter mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Velocidad");
		actionBar.setSubtitle("Excesos de velocidad");
		actionBar.setIcon(R.drawable.ic_menu_speed);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Only platforms 1 and 2 get the blue status bar and action bar; any other value,
		// including the default 0, keeps the theme's colors.
		if(plataforma==1 || plataforma==2) {
			setTheme(R.style.MyRandomTheme_Theme);
			getWindow().setStatusBarColor(getResources().getColor(R.color.azul_2));
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3E66AB")));//azul
		}

		// Added after the pager is wired, because adding the first tab selects it and calls
		// onTabSelected, which uses mViewPager.
		actionBar.addTab(actionBar.newTab().setText(R.string.strInfo)
				.setTabListener(this));
    }
 

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab highlight in step with swipes; with one page the position is 0.
		getSupportActionBar().setSelectedNavigationItem(position);
	}


	public void onTabSelected(TabLayout.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
	}


	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns
			// to the previous screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}


	}



	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	public void onTabReselected(TabLayout.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab-to-pager direction: tab position 0 maps to the rptVelocidad page.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(TabLayout.Tab tab, FragmentTransaction ft) {

	}

	public class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Only position 0 is defined; the null for other positions is not reached while getCount
		 * reports a single page.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position){
				case 0:
					return new rptVelocidad();
			}
			return null;
		}

		@Override
		public int getCount() {
			return 1;
		}
	}



}
