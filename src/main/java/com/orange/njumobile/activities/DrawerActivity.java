/*
 * Hosts the app's main screen: a FlyMenu side drawer whose rows come from the webpages string
 * array plus one appended logout row, and a single WebFragment that shows pages loaded from
 * serverAddress plus the row's url. Row taps and the two header buttons all lead into selectItem
 * or flyMenu. selectItem looks at the row's url and either loads a page, overlays the about
 * fragment, starts the logout or forget-me flow, or shows the top-up dialog. The lifecycle
 * callbacks pair cookie handling on WebClient with NjuComScore foreground tracking, and the drawer
 * listener drives the peeking image animation.
 */
package com.orange.njumobile.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.njumobile.R;
import com.orange.njumobile.controller.TypefaceHolder;
import com.orange.njumobile.controller.WebClient;
import com.orange.njumobile.exception.NjuException;
import com.orange.njumobile.flymenu.FlyMenu;
import com.orange.njumobile.flymenu.MenuArrayAdapter;
import com.orange.njumobile.fragments.AboutFragment;
import com.orange.njumobile.fragments.ChargeInfoFragment;
import com.orange.njumobile.fragments.ForgetMeFragment;
import com.orange.njumobile.model.MenuLink;
import com.orange.njumobile.utils.Log;
import com.orange.njumobile.utils.NjuComScore;
import com.orange.njumobile.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.Arrays;

public class DrawerActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Set one second after each onResume and cleared again once onPause has stopped it.
	 */
	private AnimationDrawable mAnimationDrawable;
	private ImageView mImagePotatoLooking;
	private RelativeLayout mPotatoImageContainer;
	/**
	 * Created by the first selectItem call and reused for every page row after that.
	 */
	private WebFragment webFragment;
	/**
	 * Index in links of the last page row loaded; it stays -1 until a page row is selected, and
	 * logout, about or top-up rows never change it.
	 */
	private int currentPos;
	/**
	 * Menu rows in display order; ListView positions index this list directly because the same
	 * list backs the adapter.
	 */
	private ArrayList<MenuLink> links;
	private ListView mDrawerList;
	private ImageButton menuButton;
	private ImageButton refreshButton;
	private FlyMenu flyMenu;
	/**
	 * Prefix that every page row's url is appended to; a row whose url is "x" loads serverAddress
	 * followed by "x".
	 */
	private String serverAddress;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features can't be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_drawer);
		
		flyMenu = (FlyMenu) findViewById(R.id.drawer_layout);
        // MenuState reacts to the drawer opening and closing by playing or cancelling the image
        // animation.
        flyMenu.setOnMenuStateListener(new MenuState(DrawerActivity.this));
		
		mDrawerList = (ListView) findViewById(R.id.menu_list);
		
	    menuButton = (ImageButton) findViewById(R.id.menu_button);
	    refreshButton = (ImageButton) findViewById(R.id.refreshButton);
	    
	    refreshButton.setOnClickListener(this);
	    menuButton.setOnClickListener(this);

	    serverAddress = getResources().getString(R.string.server_address);
	    
		// The remember-me flag is read here, before the rows are built, so the logout row's label
		// reflects the preference saved when the activity is created.
		links = MenuLink.getLinkList(getProperMenuItemsList(this, getResources().getStringArray(R.array.webpages)));
		MenuArrayAdapter adapter = new MenuArrayAdapter(this, links);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(this);
		
		mImagePotatoLooking = (ImageView) this.findViewById(R.id.img_hiding_potato);
		mPotatoImageContainer = (RelativeLayout) this.findViewById(R.id.menu_logo_container);
		
        // -1 makes the first selectItem below load its page, since a load is skipped only when the
        // row equals currentPos.
        currentPos = -1;
		// Selects the first row so the screen opens with content and the web fragment already
		// attached.
		selectItem(0);
	}

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the user must confirm in ExitDialog, whose yes button
        // finishes this activity.
        DialogFragment dialog = new ExitDialog();
        dialog.show(getSupportFragmentManager(), "ExitDialog");
    }

    @Override
	protected void onResume() {
		super.onResume();

        // Cancels the cookie reset that onPause asked for, so coming back to the screen keeps the
        // session.
        WebClient.getInstance().cancelResetCookies();
        // Starts one second later rather than at once; the drawable is attached again on every
        // resume because onPause clears mAnimationDrawable.
        mImagePotatoLooking.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mImagePotatoLooking.setBackgroundResource(R.drawable.potato_looking_animation);
				mAnimationDrawable = (AnimationDrawable)mImagePotatoLooking.getBackground();
				mAnimationDrawable.start();
			}
		}, 1000);

        NjuComScore.getInstance(this).onEnterForeground();
        NjuComScore.getInstance(this).sendViewAction("Main (Drawer) activity is created");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen asks WebClient to reset cookies; onResume cancels this if the user
        // returns, while the logout flows use the immediate variant.
        WebClient.getInstance().resetCookies();

        if(mAnimationDrawable != null && mAnimationDrawable.isRunning()){
            // The stop is posted to the image view's queue, and the field is nulled inside the
            // runnable, so the next onResume assigns it again.
            mImagePotatoLooking.post(new Runnable() {

                @Override
                public void run() {
                    mAnimationDrawable.stop();
                    mAnimationDrawable = null;
                }
            });
        }
        NjuComScore.getInstance(this).onExitForeground();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.drawer, menu);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectItem(position);
	}

	@Override
	public void onClick(View v) {
		// Handle item selection
		switch(v.getId()){
		case R.id.menu_button:
			flyMenu.animateToggle();
			break;
		case R.id.refreshButton:
			// Reloads the page of the last selected page row from the server.
			webFragment.loadUrl(serverAddress + links.get(currentPos).getUrl());
			break;
		}
	}
	
	/** Swaps fragments in the main content view */
	private void selectItem(int position) {
		// Attaches the web fragment once; replace removes whatever content_frame_web held before.
		if(webFragment == null) {
			webFragment = new WebFragment();
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.content_frame_web, webFragment);
			transaction.commit();
		}

        // The row's url decides what happens: logout, about and doladowania open their own flows,
        // and any other value is treated as a page path.
        if(links.get(position).getUrl().equals("logout"))
        {
            performLogout(position);
        }
        else if(links.get(position).getUrl().equals("about"))
        {
            showAboutFragment();
        }
		else if(links.get(position).getUrl().equals("doladowania"))
		{
			displayChargeWebPageFragment();
		}
        else {
            showWebFragment();
            // Selecting the page already shown skips the reload: tapping row 3 twice loads
            // serverAddress plus its url only once, and reloading is left to the refresh button.
            if(currentPos != position)
                webFragment.loadUrl(serverAddress + links.get(position).getUrl());
            // Recorded for page rows only, so the refresh button always reloads a page.
            currentPos = position;
        }
		
		// Logout and top-up rows open dialogs or leave the screen, so they keep the current title,
		// while page and about rows replace it.
		if (!links.get(position).getUrl().equals("logout") && !links.get(position).getUrl().equals("doladowania")) {
			// Update the title
			setTitle(links.get(position).getName());
		}
        // Runs for every row, including rows that only open a dialog.
        flyMenu.animateClose();
	}
	
	private void openInExternalWebBrowser(String url) {

		// Hands the url to whatever app handles ACTION_VIEW, such as a browser, instead of loading
		// it in the web fragment.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	
	/**
	 * The logout row has one of two labels: the remember-me label asks for confirmation through
	 * ForgetMeFragment, and the other logs out at once.
	 */
	private void performLogout(int position) {
		// The name comes from getProperMenuItemsList and must stay identical to the remember-me
		// label set there.
		if(links.get(position).getName().equals("zapomnij mnie"))
		{
			displayForgetMeFragment();
		}
		else
		{
			doLogout();
		}
	}

    /**
     * Clears the saved credentials, resets cookies at once and returns to LoginActivity; a
     * preferences failure is only logged, so the logout still goes ahead.
     */
    private void doLogout() {
        NjuComScore.getInstance(this).sendHiddenAction("User perform logout");

        SharedPrefs prefs;

        try {
            prefs = new SharedPrefs(this);
            prefs.ClearLoginCredentials();
        } catch (NjuException e) {
            Log.e(this, "", e);
        }

        WebClient.getInstance().resetCookiesImmediately();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void showAboutFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The tag lets showWebFragment find the overlay later; if one already exists nothing is
        // added, so repeated taps don't stack copies.
        Fragment aboutFragment = fragmentManager.findFragmentByTag("AboutFragment");

        if(aboutFragment == null) {
            aboutFragment = new AboutFragment();
            // add, not replace, keeps the web fragment underneath, so removing the overlay shows
            // the last page again.
            transaction.add(R.id.content_frame_web, aboutFragment,"AboutFragment");
            transaction.commit();
        }
    }

    private void showWebFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment aboutFragment = fragmentManager.findFragmentByTag("AboutFragment");

        // Only a visible about overlay is removed; when there is none, the transaction is opened
        // but never committed.
        if(aboutFragment != null && aboutFragment.isVisible()) {
            transaction.remove(aboutFragment);
            transaction.commit();
        }
    }

    private String [] getProperMenuItemsList(Context context, String[] raw) {

		// copyOf fills the new last slot with null; if reading the flag throws, that slot stays
		// null.
		String elements[] = Arrays.copyOf(raw, raw.length + 1);
		try {
			if(new SharedPrefs(context).Load(SharedPrefs.KEY_REMEMBERME_FLAG, false)) {
				elements[elements.length-1] = "logout;zapomnij mnie";
			}
			else
				elements[elements.length-1] = "logout;wyloguj si\u0119";
		} catch (NjuException e) {
			Log.e(this,"",e);
		}

		return elements;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Both overloads write to the layout's own title view and apply the Crocante typeface each
		// time, rather than using the window title.
		TextView titleTextView = (TextView) findViewById(R.id.title);
		TypefaceHolder.setCrocanteTypeface(getApplicationContext(), titleTextView);
		titleTextView.setText(title);
	}
	
	@Override
	public void setTitle(int titleId) {
		TextView titleTextView = (TextView) findViewById(R.id.title);
		TypefaceHolder.setCrocanteTypeface(getApplicationContext(), titleTextView);
		titleTextView.setText(titleId);
	}

	/**
	 * Drawer listener: opening plays the image animation once, and closing cancels any animation
	 * still running.
	 */
	private class MenuState implements FlyMenu.MenuStateListener
	{
        private Context mContext;

        public MenuState(Context context) {
            this.mContext = context;
        }

        @Override
		public void menuOpened(boolean state) {
			
			Animation an = AnimationUtils.loadAnimation(mContext, R.anim.potato_drawer_animation);
            if(state)
			{					
                // The image stays visible only while the animation runs and is hidden when it
                // ends.
                an.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        mImagePotatoLooking.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {}

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        mImagePotatoLooking.setVisibility(View.GONE);
                    }
                });
                mImagePotatoLooking.startAnimation(an);
                // Made visible right away as well, so the image shows even before onAnimationStart
                // fires.
                mImagePotatoLooking.setVisibility(View.VISIBLE);

                NjuComScore.getInstance(mContext).sendHiddenAction("Drawer menu opened");
			}
			else {
				// Closing cancels and detaches any animation the image still has; nothing happens
				// if it has none.
				Animation a = mImagePotatoLooking.getAnimation();

				if(a!=null){
					a.cancel();
					mImagePotatoLooking.setAnimation(null);
				}
			}	
			Log.d(this, "Menu info");
		}
	}
	
	/**
	 * Confirmation dialog for the remember-me logout; ForgetUser does the clearing when the
	 * fragment calls onForgetMe.
	 */
	private void displayForgetMeFragment()
	{
		ForgetMeFragment newFragment = new ForgetMeFragment();
		newFragment.setOnForgetMeListener(new ForgetUser(this));
		newFragment.show(getSupportFragmentManager(), "Forget dialog fragment");
	}

	/**
	 * Repeats the steps of doLogout, with its own analytics action and log message, when the
	 * forget-me dialog is confirmed.
	 */
	private class ForgetUser implements ForgetMeFragment.ForgetMeListener 
	{
        private Context mContext;

        public ForgetUser(Context context) {
            this.mContext = context;
		}
		
		@Override
		public void onForgetMe() {
            NjuComScore.getInstance(this.mContext).sendHiddenAction("User perform \"forget me\"");

            SharedPrefs prefs;

            try {
                prefs = new SharedPrefs(this.mContext);
                prefs.ClearLoginCredentials();
            } catch (NjuException e) {
                Log.e(this, "Shared preferences problem", e);
            }
            WebClient.getInstance().resetCookiesImmediately();

            // Finishing the drawer means pressing back on LoginActivity won't return here.
            DrawerActivity.this.finish();
            Intent intent = new Intent(DrawerActivity.this, LoginActivity.class);
            DrawerActivity.this.startActivity(intent);
		}
	}

	/**
	 * The top-up row opens a confirmation dialog; ChargeAccountListener opens the external page
	 * only after the user accepts.
	 */
	private void displayChargeWebPageFragment()
	{
		ChargeInfoFragment chargeInfoFragment = new ChargeInfoFragment();
		chargeInfoFragment.setOnOpenChargeWebPageListener(new ChargeAccountListener(this));
		chargeInfoFragment.show(getSupportFragmentManager(), "Charge web page fragment");
	}

	private class ChargeAccountListener implements ChargeInfoFragment.OpenChargeWebPageListener
	{
		private Context mContext;

		public ChargeAccountListener(Context context) {
			this.mContext = context;
		}

		@Override
		public void onOpenChargeWebPageAccepted() 
		{
			// This address comes from resources rather than from serverAddress, and it opens
			// outside the app.
			String url = DrawerActivity.this.getResources().getString(R.string.doladowania_page_address);
			openInExternalWebBrowser(url);
		}
	}
}
