/*
 * Runs the main screen: it sets up a tabbed pager of catalog and search fragments, starts the
 * background download of all laws, and asks the user to confirm the first download when none is
 * stored yet. It listens on local broadcasts from the download and purchase services, showing
 * their messages and reloading the fragments. The in-app billing chain runs setupBilling, then
 * onIabSetupFinished, then onQueryInventoryFinished, and a verified premium purchase is stored as
 * "hasPremiumUpgrade" in the default SharedPreferences. The same preferences also carry
 * "isSignedIn", "num_downloaded" and the per-law "status_" flags, which this activity and the
 * services share. It also fetches remote config values and drives sign-in and the +1 button
 * through a GoogleApiClient.
 */
package com.fenvavel.laws.id.home1;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvavel.laws.id.AppConfig;
import com.fenvavel.laws.id.R;
import com.fenvavel.utils.Vault;
import com.fenvavel.laws.id.catalog.CatalogListFragment;
import com.fenvavel.laws.id.catalog.ICatalog;
import com.fenvavel.laws.id.dialogs.DialogConfirmFirstDownload;
import com.fenvavel.laws.id.dialogs.DialogShowAboutInfo;
import com.fenvavel.laws.id.readings.ReadingsHome;
import com.fenvavel.laws.id.search.ISearch;
import com.fenvavel.laws.id.search.SearchHome;
import com.fenvavel.laws.id.services.CheckConnection;
import com.fenvavel.laws.id.services.CheckFixPurchases;
import com.fenvavel.laws.id.services.ResetLaw;
import com.fenvavel.laws.id.services.VolleyDownloadLaw;
import com.fenvavel.laws.id.services.VolleyDownloadLaws;
import com.fenvavel.laws.id.utils.billing.IabHelper;
import com.fenvavel.laws.id.utils.billing.IabResult;
import com.fenvavel.laws.id.utils.billing.Inventory;
import com.fenvavel.laws.id.utils.billing.Purchase;
import com.fenvavel.libs.help.Help;
import com.fenvavel.utils.HashUtils;
import com.fenvavel.utils.CryptoUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Acts as the listener for the API client's connection events, for both billing helper callbacks
 * and for the catalog and search fragments, so every callback lands on this one activity instance.
 */
public class Home extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabSetupFinishedListener,
        GoogleApiClient.ConnectionCallbacks,
        ICatalog, ISearch {
	private static final String TAG = "Home";

	private FirebaseRemoteConfig mFirebaseRemoteConfig;


    /**
     * Saved in onSaveInstanceState and restored in onCreate, so the value survives a rotation.
     */
    boolean mIsDownloading=false;
    /**
     * Restored before setupUI runs, so after a rotation the download service and the confirmation
     * dialog are not started a second time.
     */
    boolean mIsAlreadyAsked=false;

    private boolean mIsCatalogUIReady=false;
    /**
     * Only saved, restored and logged here.
     */
    private boolean mIsDataReady=false;
    private boolean mIsPurchasingInProgress =false;
    /**
     * In-memory copy of the "hasPremiumUpgrade" preference. It is reloaded in onCreate, onResume
     * and updateUIBilling, and set after a verified purchase.
     */
    private boolean mHasPremiumUpgrade=false;

    private HomePagerAdapter mPagerAdapter;

	/**
	 * Registered in onResume for two filters and unregistered in onPause, so broadcasts sent while
	 * the activity is paused are not seen.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b= intent.getExtras();
			// An intent without extras is ignored entirely.
			if(b!=null) {
				FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.broadcastReceiver()  " + b.getInt("code")+" "+b.getString("message"));
				int code= b.getInt("code",0);
                String  message=b.getString("message");
                switch (code){
                    case AppConfig.BROADCAST_EVENT_PURCHASE_CHECKED: //iab billing
                        Toast.makeText(Home.this, message, Toast.LENGTH_LONG).show();
                        updateUIBilling();
                        break;

                    case AppConfig.BROADCAST_EVENT_LAW_DOWNLOADED: //item downloaded
                        Toast.makeText(Home.this, message, Toast.LENGTH_LONG).show();
                        //reload data
                        CatalogListFragment listFrag = mPagerAdapter.getListFragment();
                        // The "item" extra tells the list fragment which entry to refresh. The
                        // search fragment is reloaded as a whole so its results can include the
                        // new law.
                        listFrag.reload(b.getString("item"));

                        HomeSearchFragment searchFrag= mPagerAdapter.getSearchFragment();
                        searchFrag.reload();
                        break;
                    case AppConfig.BROADCAST_EVENT_CATALOG_DOWNLOADED: //download has completed/verified
                        Toast.makeText(Home.this, message, Toast.LENGTH_LONG).show();
                        updateUICatalog();
                        break;
                    default:
                        // Any other code shows its message as a short toast, unless the message is
                        // empty.
                        if(!message.equals(""))Toast.makeText(Home.this, message, Toast.LENGTH_SHORT).show();
                }
			}
		}
	};

	private void updateUICatalog() {
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onCreate()");

        // requestWindowFeature must come before setContentView; calling it after content has been
        // added throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.home);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mHasPremiumUpgrade=pref.getBoolean("hasPremiumUpgrade",false);

		// The bundle is non-null only when the activity is recreated. The flags are restored here,
		// before setupUI reads mIsAlreadyAsked.
		if(bundle!=null) {
			mIsAlreadyAsked= bundle.getBoolean("isAlreadyAsked",false);
			mIsDownloading= bundle.getBoolean("isDownloading",false);
			mIsDataReady = bundle.getBoolean("isDataReady",false);
		    FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "recreating activity due to rotation. mIsDownloading:" + mIsDownloading);
        }

        //create the device's key material before any service needs it
        try {
            CryptoUtils.initCrypto(getApplicationContext());
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // A crypto setup failure is reported, and creation continues with the UI and billing.
            FirebaseCrash.report(e);
        }

        //setup UI
        setupUI();

		//setup & query purchases
        setupBilling();

		//fetch remote config, cached for one day
		long cacheExpiration = 60*60*24;
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);
		// With the XML defaults set, getString returns those defaults until a fetch has been
		// activated.
		mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onCreate() mFirebaseRemoteConfig.fetching...");
		// Passing the activity scopes the listener to this activity, so it is removed when the
		// activity stops and never fires into a stopped screen.
		mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>(){
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if ( task.isSuccessful()) {
					FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.OnCompleteListener() success");
					//activate/update content
					mFirebaseRemoteConfig.activateFetched();

					String base  =  mFirebaseRemoteConfig.getString("server_base");
					String ping  =  mFirebaseRemoteConfig.getString("url_ping");
					String download  =  mFirebaseRemoteConfig.getString("url_download");
					FirebaseCrash.logcat(Log.DEBUG,TAG,"Home.testFBRC() inside fetch base:" + base + " ping:" + ping + " download:" + download);

				}else{
					FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.OnCompleteListener() fail");
				}
			}
		});
	}


    @Override
    public void onSaveInstanceState(Bundle bundle) {
	    FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onSaveInstanceState()");
        // These three keys must match the ones read back in onCreate.
        bundle.putBoolean("isDownloading", mIsDownloading);
        bundle.putBoolean("isAlreadyAsked", mIsAlreadyAsked);
        bundle.putBoolean("isDataReady", mIsDataReady);
        super.onSaveInstanceState(bundle);
    }
	
	public void setupUI(){
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.setupUI()");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
		// This view may be absent from the layout, which is why the later uses check it for null.
		mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(R.string.app_name));
		// Context.getColor exists only from API 23. Older versions use the Resources variant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			toolbar.setBackgroundColor(getColor(R.color.colorPrimaryDark));
		} else {
			toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
		}


		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		}

        //setup view pager adapter
		mPagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mPagerAdapter);
		tabLayout.setupWithViewPager(viewPager);

        //check for status of downloaded laws else ask to download
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to 0 when nothing has ever been recorded, and 0 triggers the confirmation
		// dialog below.
		long numDownloaded = pref.getLong("num_downloaded", 0);

        // A dialog tagged "dialog" that the fragment manager restores after a rotation also blocks
        // this block. The flag is set at once, so the block runs at most once per activity
        // instance.
        if(!mIsAlreadyAsked && getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            mIsAlreadyAsked=true;
		    //start service to download all laws
            Intent newIntent = new Intent(getApplicationContext(), VolleyDownloadLaws.class);
            // The full download service starts whatever the count is. For example, num_downloaded
            // 0 starts the service and shows the dialog, while 5 only starts the service.
            startService(newIntent.putExtra("verboseMode", true));

            if (numDownloaded == 0) {
                //display confirmation to download
                mIsDownloading = true;

                // The "dialog" tag is shared with the about dialog and the search confirmation, so
                // a stale fragment with that tag is removed before a new one is shown.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    getSupportFragmentManager().beginTransaction().remove(prev).commit();
                }
                DialogConfirmFirstDownload newFragment = DialogConfirmFirstDownload.newInstance(null);
                newFragment.show(getSupportFragmentManager(), "dialog");
            }
        }
	}


	/**
	 * The +1 button
	 */
	PlusOneButton mPlusOneButton;

	/* Handles a +1 click, connecting first when the client is not connected */
	PlusOneButton.OnPlusOneClickListener mOnPlusOneClickListener = new PlusOneButton.OnPlusOneClickListener() {
		@Override
		public void onPlusOneClick(Intent intent) {
			FirebaseCrash.logcat(Log.DEBUG, TAG, "+1 clicked. mGoogleApiClient.isConnecting():" + mGoogleApiClient.isConnecting() + " mGoogleApiClient.isConnected():" + mGoogleApiClient.isConnected() + " intent:" + (intent == null ? "null" : "not null"));
			if (mGoogleApiClient.isConnected()) {
				FirebaseCrash.logcat(Log.DEBUG, TAG, "apiClient already connected, start intent");
				startActivityForResult(intent, 0);
			} else if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
				FirebaseCrash.logcat(Log.DEBUG, TAG, "apiClient not connected, connecting first with login");
				mSignInClicked = true;
				mGoogleApiClient.connect();
			}
		}
	};

    @Override
	public void onResume() {
		super.onResume();
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onResume() mIsCatalogDataReady:" + mIsDataReady);
		// The same receiver is registered for both filters. The single unregisterReceiver call in
		// onPause removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
				new IntentFilter(AppConfig.BROADCAST_CHANNEL));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(VolleyDownloadLaw.ACTION));

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The flag is reloaded on every return to the foreground, so a value written while the
		// activity was away is picked up.
		mHasPremiumUpgrade=pref.getBoolean("hasPremiumUpgrade",false);
		updateUIBilling();
	}

	@Override
	public void onPause() {
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onPause()");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	
	/* Google Plus SignIn */
	
	/* Client for accessing Google APIs */
	private GoogleApiClient mGoogleApiClient;

	/* Is there a ConnectionResult resolution in progress? */
	private boolean mIntentInProgress;

	/* Track whether the sign-in button has been clicked so that we know to resolve all issues preventing sign-in  */
	private boolean mSignInClicked;

	/* Store the connection result from onConnectionFailed callbacks so that we can resolve 
	 * them when the user clicks sign-in.  */
	private ConnectionResult mConnectionResult;

	@Override
	protected void onStart() {
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onStart()");
		super.onStart();
		// The client stays null until setupGooglePlayService has built it. Until then the connect
		// is skipped.
		if(mGoogleApiClient!=null) mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onStop()");
		// Pairs with the connect in onStart, so the client is connected only while the activity is
		// visible.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

    public void performSearch(){
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.performSearch()");
        EditText etSearch = (EditText)findViewById(R.id.searchText);
        String keyword = etSearch.getText().toString();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whether or not the keyword is accepted.
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Keywords shorter than three characters are rejected. For example, "ab" only shows a
        // toast, while "abc" opens SearchHome with the extra "search".
        if(etSearch.getText().toString().length()<3){
            Toast.makeText(this, getResources().getString(R.string.keyword_too_short), Toast.LENGTH_LONG).show();
        }else{
            Intent searchIntent = new Intent(this, SearchHome.class);
            startActivity(searchIntent.putExtra("search", keyword));
        }
    }

	/* Creates an optionsmenu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	/* Prepares the signin/signOut menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// "isSignedIn" is written by updateUI. updateUI also invalidates the menu, so this method
		// runs again and shows or hides the sign-out item.
		boolean isSignedIn = pref.getBoolean("isSignedIn", false);
		MenuItem mnuSignOut = menu.findItem(R.id.mnuSignOut);
		mnuSignOut.setVisible(isSignedIn);
		return true;
	}

	/* Handles the actions on the optionsmenu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every item handled here. Unknown items are passed to the superclass.
		boolean retVal=true;
		if (item.getItemId() == R.id.mnuShare) {
			//implicit intent share
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=com.fenvavel.laws.id");
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));

		} else if (item.getItemId() == R.id.mnuCheckConnection) {
			startService(new Intent(this, CheckConnection.class));

		} else if (item.getItemId() == R.id.mnuCheckFixPurchase) {
			Intent newIntent = new Intent(this, CheckFixPurchases.class);
			newIntent.putExtra("verbose_mode", true);
			startService(newIntent);

		}else if (item.getItemId() == R.id.mnuHelp) {
            startActivity(new Intent(this, Help.class));

        }else if (item.getItemId() == R.id.mnuInfo) {
			//fetch remote config without caching
			long cacheExpiration = 0;
			mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>(){
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					if ( task.isSuccessful()) {
						FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.OnCompleteListener() success");
						//activate/update content
						mFirebaseRemoteConfig.activateFetched();

						String base  =  mFirebaseRemoteConfig.getString("server_base");
						String ping  =  mFirebaseRemoteConfig.getString("url_ping");
						String download  =  mFirebaseRemoteConfig.getString("url_download");
						FirebaseCrash.logcat(Log.DEBUG,TAG,"Home.testFBRC() inside fetch base:" + base + " ping:" + ping + " download:" + download);

					}else{
						FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.OnCompleteListener() fail");
					}
				}
			});

			//show the about dialog
			FragmentManager fm = getSupportFragmentManager();
			// Only one fragment at a time carries the "dialog" tag, so the previous one is removed
			// first.
			Fragment prev = fm.findFragmentByTag("dialog");
			if (prev != null) {
				fm.beginTransaction().remove(prev).commit();
			}
			DialogShowAboutInfo newFragment = DialogShowAboutInfo.newInstance(null);
			newFragment.show(getSupportFragmentManager(), "dialog");


		} else if (item.getItemId() == R.id.mnuSignOut) {
			Toast.makeText(this, getString(R.string.signing_out),
					Toast.LENGTH_SHORT).show();
				// Sign-out runs only with a connected client; otherwise only the toast appears.
				// The revoke result is passed to signedOut.
				if (mGoogleApiClient.isConnected()) {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
							.setResultCallback(new ResultCallback<Status>() {
								@Override
								public void onResult(Status status) {
									signedOut(status);

								}
							});
				}
		} else {
			retVal= super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/* A helper method to resolve the current ConnectionResult error. */
	private void resolveSignInError() {
	    FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "resolveSignInError()");
		// mConnectionResult is set in onConnectionFailed just before this call, so it is not null
		// here.
		if (mConnectionResult.hasResolution()) {
			try {
				// This flag blocks onConnectionFailed from storing or resolving another result
				// until the RC_SIGN_IN result arrives in onActivityResult.
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(this, AppConfig.RC_SIGN_IN);	//sign in
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.  Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				FirebaseCrash.report(e);
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
	    }
	}

	/**
	 * Callback invoked when a GPlus+1 or login button is clicked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
	    FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onActivityResult(" + requestCode + "," + responseCode + ")");
		// Request code 0 is what the +1 listener and the onConnectionFailed error dialog use, so
		// their results land in the case 0 branch.
		switch (requestCode) {
			case AppConfig.RC_PLUS_ONE: //plus one
				//takes care of the PlusOne button click
			    FirebaseCrash.logcat(Log.DEBUG,TAG,TAG + "RC_PLUS_ONE" + "response:" + responseCode + " isConnected:" + mGoogleApiClient.isConnected() + " isConnecting:" + mGoogleApiClient.isConnecting());
				// The +1 flow succeeded but the client is idle. Marking the sign-in as clicked
				// makes the next connection failure start a resolution right away.
				if (responseCode == RESULT_OK && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
					//maybe the sign in button is not there, so wait until connection is OK
					mSignInClicked = true;
					mGoogleApiClient.connect();
				}
				//continue with RC_NONE so the button is updated
			case 0: //none
				FirebaseCrash.logcat(Log.DEBUG,TAG,TAG + "RC_NONE" + "response:" + responseCode + " isConnected:" + mGoogleApiClient.isConnected() + " isConnecting:" + mGoogleApiClient.isConnecting());
				updateUI(mGoogleApiClient.isConnected());
				break;
		    case AppConfig.RC_SIGN_IN: //sign in
	            FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "RC_SIGN_IN responseCode" + responseCode);
				// If the error resolution was not successful we should not resolve further.
				if (responseCode != RESULT_OK) mSignInClicked = false;
				// Clearing the flag lets onConnectionFailed store and resolve a new result.
				// connect is skipped if a connection attempt is already running.
				mIntentInProgress = false;
				if (!mGoogleApiClient.isConnecting()) mGoogleApiClient.connect();
		        break;
			case AppConfig.RC_GPS_INSTALL_UPDATE: //play service installer
				// This is the request code given to the error dialogs in setupGooglePlayService.
				Toast.makeText(this, "Google Play Service installed/updated", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/* Check if Google Play Service is available or not */
	public void setupGooglePlayService() {
		boolean success = false;
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.setupGooglePlayService()");
		// Only SUCCESS goes on to build the client. Missing, disabled and outdated services also
		// show the system dialog to fix them; an invalid service and any other code only show a
		// toast.
		switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)) {
			case ConnectionResult.SUCCESS:
				success = true;
				break;
			case ConnectionResult.SERVICE_INVALID:
				FirebaseCrash.logcat(Log.ERROR, TAG, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_INVALID));
				Toast.makeText(this, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_INVALID), Toast.LENGTH_SHORT).show();
				break;
			case ConnectionResult.SERVICE_MISSING:
				FirebaseCrash.logcat(Log.ERROR, TAG, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_MISSING));
				Toast.makeText(this, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_MISSING), Toast.LENGTH_SHORT).show();
				GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_MISSING, this, AppConfig.RC_GPS_INSTALL_UPDATE).show();
				break;
			case ConnectionResult.SERVICE_DISABLED:
				FirebaseCrash.logcat(Log.ERROR, TAG, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_DISABLED));
				Toast.makeText(this, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_DISABLED), Toast.LENGTH_SHORT).show();
				GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_DISABLED, this, AppConfig.RC_GPS_INSTALL_UPDATE).show();
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				FirebaseCrash.logcat(Log.ERROR, TAG, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED));
				Toast.makeText(this, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED), Toast.LENGTH_SHORT).show();
				GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, this, AppConfig.RC_GPS_INSTALL_UPDATE).show();
				break;
			default:
				Toast.makeText(this, "Google Play Service error", Toast.LENGTH_SHORT).show();
		}
		if (!success) {
			FirebaseCrash.logcat(Log.WARN, TAG, "Home.setupGooglePlayService() success:" + "fail");
		}else{
			//All seems ok, continue with setting up Google Plus SignIn
			if (mGoogleApiClient == null) {
			    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
			            .addConnectionCallbacks(this)
			            .addOnConnectionFailedListener(this)
			            .addApi(Plus.API)
			            .addScope(Plus.SCOPE_PLUS_LOGIN)
			            .build();
			}
			// A connected client launches the +1 intent with request code 0, so onActivityResult
			// refreshes the button. An idle client first connects with mSignInClicked set, so a
			// failure with a resolution is resolved at once.
			if(mPlusOneButton !=null) mPlusOneButton.initialize("https://market.android.com/details?id=com.fenvavel.laws.id", new PlusOneButton.OnPlusOneClickListener() {
				@Override
				public void onPlusOneClick(Intent intent) {
					FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "+1 clicked. mGoogleApiClient.isConnecting():" + mGoogleApiClient.isConnecting() + " mGoogleApiClient.isConnected():" + mGoogleApiClient.isConnected());

					if (mGoogleApiClient.isConnected()) {
					    FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "starting activity for result...action:" + intent.getAction() + " package:" + intent.getPackage());
						startActivityForResult(intent, 0);	//RC_NONE so it will be caught and update the +1 button
					} else if (!mGoogleApiClient.isConnecting()) {
						// We have to make another signin attempt
						mSignInClicked = true;
						mGoogleApiClient.connect();
					}
				}
			});
			FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "setupGooglePlayService() completed");
		}
	}

	/*Remove sign in status after sign out*/
	public void signedOut(Status status) {
		// Only a successful revoke clears the sign-in state. On failure nothing changes.
		if (status.isSuccess()) {
			//Google Play Service sign out	
			Toast.makeText(Home.this, getString(R.string.signed_out),
					Toast.LENGTH_SHORT).show();
			mGoogleApiClient.disconnect();
			updateUI(false);

	    }
	}

	public void clickButton(View v){
		// Dispatches on the view id; ids other than the two handled here are ignored.
		switch (v.getId()) {
			case R.id.btnSearch:
				performSearch();
				break;
			case R.id.btnRating:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_market))));
				break;
			default:
		}
	}


    public void onDialogDismissed(){
    }

	/* Updates the +1 sign in button status */
	private void updateUI(boolean isSignedIn) {
		//writing sign in status to shared pref
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// apply updates the in-memory preferences at once, so the onPrepareOptionsMenu call
		// triggered by the invalidation below already reads the new value.
		pref.edit().putBoolean("isSignedIn",isSignedIn).apply();

		//updating UI
	    FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "updating UI:" + isSignedIn);
		// This variant of initialize makes the button start its own intent with RC_PLUS_ONE, which
		// replaces the click listener set in setupGooglePlayService.
		if(mPlusOneButton !=null) mPlusOneButton.initialize("https://market.android.com/details?id=com.fenvavel.laws.id", AppConfig.RC_PLUS_ONE);
		supportInvalidateOptionsMenu();
	}

	/* Google play service sign-in callbacks */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "onConnectionFailed. resolution:" + result.hasResolution() + " result:" + result.getErrorCode() + " mIntentInProgress:" + mIntentInProgress + " mSignInClicked:" + mSignInClicked);
		// Refer to the javadoc for ConnectionResult to see what error codes might be returned in
		// onConnectionFailed.
		if (!result.hasResolution()) {
			// getErrorDialog gives null for a code that has no dialog.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
					this, 0);
			// The dialog uses request code 0, so its result refreshes the button through the case
			// 0 branch.
			if (errorDialog != null) errorDialog.show();
		}else{
			//got resolution
			updateUI(false);

			// Failures that arrive while a resolution is already showing are ignored. Otherwise
			// the latest result is kept, and it is resolved only after the user has asked to sign
			// in.
			if (!mIntentInProgress) {
				// Store the ConnectionResult so that we can use it later when the user clicks
				// 'sign-in'.
				mConnectionResult = result;

				if (mSignInClicked) {
					// The user has already clicked 'sign-in' so we attempt to resolve all
					// errors until the user is signed in...
					resolveSignInError();
				}
			}
		}
	}

	/* SignIn and disconnect callback */
	@Override
	public void onConnected(Bundle connectionHint) {
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onConnected()");
		// Clearing the flag keeps later failures from opening a resolution screen without a new
		// user request.
		mSignInClicked = false;
		updateUI(true);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onConnectionSuspended()");
		// Reconnects at once and shows the user as signed out until onConnected runs.
		mGoogleApiClient.connect();
		updateUI(false);
	}

    /* in-app Billing */
	/**
	 * Purchase of the premium upgrade SKU
	 */
	Purchase mPurchaseSKU = null;

	// The helper object for checking in app purchases
	IabHelper mHelper;

	void setupBilling() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home" + "setupBilling()");
		// Only one helper is ever created. A second call keeps the existing helper and its pending
		// callbacks.
		if(mHelper!=null){
            FirebaseCrash.logcat(Log.WARN, TAG, "Home" +"setupBilling() mHelper:not null. preventing reinstantiation ...");
            return;
        }

        try {
			String strKey = Vault.getLicenseKey(getApplicationContext());
			// With an empty key no helper is created, so neither billing callback ever runs.
			if(strKey.isEmpty()){
				Toast.makeText(this, "cannot retrieve key for billing", Toast.LENGTH_LONG).show();
				FirebaseCrash.logcat(Log.WARN, TAG, "Home" +"setupBilling() key:null");
			}else{
				mHelper = new IabHelper(this, strKey);
				mHelper.enableDebugLogging(false);	//false on release
				// Setup reports to onIabSetupFinished, which starts the inventory query that ends
				// in onQueryInventoryFinished.
				mHelper.startSetup(this);
			}
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}

	// Callback for when setup process finishes
	@Override
	public void onIabSetupFinished(IabResult result) {
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.InAppBillingSetupFinished() isSuccess:" + result.isSuccess() + " message:" + result.getMessage());
		// Both a missing helper and a failed setup stop the chain here, so no inventory query is
		// made.
		if(mHelper==null){
            FirebaseCrash.logcat(Log.WARN, TAG, "Home" + "InAppBillingSetupFinished() mHelper:null preventing crash...");
            return;
        }else if(!result.isSuccess()){
            FirebaseCrash.logcat(Log.WARN, TAG, "Home" + "InAppBillingSetupFinished() result:failed preventing crash. result.getMessage():"+result.getMessage());
            return;
		}
		// Should be called after the set up is finished 
		mHelper.queryInventoryAsync(this);

	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onQueryInventoryFinished()");
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// "force_debug" only turns on extra diagnostic toasts; it does not change what gets
		// stored.
		boolean isDebugMode = pref.getBoolean("force_debug", false);

		if(mHelper==null){
			FirebaseCrash.logcat(Log.WARN, TAG, "Home.onQueryInventoryFinished() mHelper:null");
			Toast.makeText(this, getString(R.string.error_iab_helper_null), Toast.LENGTH_SHORT).show();
		}else if(!result.isSuccess()) {
		    FirebaseCrash.logcat(Log.WARN, TAG, "Home.onQueryInventoryFinished() result:fail. result:" + result.getMessage());
			Toast.makeText(this, "fail querying purchase data. "+result.getMessage(), Toast.LENGTH_SHORT).show();
		}else if(inventory==null) {
            FirebaseCrash.logcat(Log.WARN, TAG, "Home.onQueryInventoryFinished() inventory:null");
			if(isDebugMode) Toast.makeText(this, "fail querying purchase data. ", Toast.LENGTH_SHORT).show();
        }else{
			// getPurchase returns null when the premium SKU is not owned.
			mPurchaseSKU=inventory.getPurchase(getString(R.string.SKU_PREMIUM_UPGRADE));
			if(mPurchaseSKU==null){
				FirebaseCrash.logcat(Log.WARN, TAG, "Home.onQueryInventoryFinished() inventory.hasPurchase():no");
				if(isDebugMode)Toast.makeText(this, "no items purchased", Toast.LENGTH_SHORT).show();
			}else{
				String strDeveloperPayload = mPurchaseSKU.getDeveloperPayload();
				String myPayload = Vault.getDeveloperToken(this,0);
				// The purchase counts only when its payload is non-empty and equal to the local
				// token. No branch here writes false, so a stored true is kept.
				if (strDeveloperPayload!=null && strDeveloperPayload.length()!=0) {
					if (!strDeveloperPayload.equals(myPayload)) {
						//purchased other user
						if (isDebugMode) {
							FirebaseCrash.logcat(Log.DEBUG, TAG,"Home.onQueryInventoryFinished().getDeveloperPayload():" + strDeveloperPayload + " local payload:" + myPayload);
						    String strVerifyKey=strDeveloperPayload+"|"+myPayload;
							// The hex string is built from both payloads joined by "|" and is
							// shown only in debug mode.
							Toast.makeText(this, "purchase key not valid. key:"+ HashUtils.convertToHex(strVerifyKey.getBytes()), Toast.LENGTH_SHORT).show();
						}
					}else{
						//purchase verified
					    FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onQueryInventoryFinished() completed");
						pref.edit().putBoolean("hasPremiumUpgrade",true).apply();
						mHasPremiumUpgrade=true;

						if(isDebugMode)Toast.makeText(this, "purchase data verification completed",Toast.LENGTH_SHORT).show();
						updateUIBilling();
					}
				} else {
					//purchase item invalid / payload null
					FirebaseCrash.logcat(Log.DEBUG, TAG,"Home.onQueryInventoryFinished(). payload:null" + strDeveloperPayload );
					if(isDebugMode)Toast.makeText(this, "cannot retrieve purchase validation key", Toast.LENGTH_SHORT).show();
				}

			}
		}
			// Reset at the end of every branch, including the failure paths.
			mIsPurchasingInProgress =false;
	}

	/**
	 * Reloads the premium upgrade flag from the preferences
	 */
	private void updateUIBilling() {
		// Refreshes only the field and touches no views. It runs after purchase broadcasts, in
		// onResume and after a verified purchase.
		mHasPremiumUpgrade=PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("hasPremiumUpgrade", false);
	}

	@Override
	public void onItemClicked(String name) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The key strips spaces from the name. For example, "Law One" reads "status_LawOne". A
		// downloaded law opens ReadingsHome; otherwise a quiet single download starts, and its
		// broadcast later reloads the list.
		boolean isDownloaded = pref.getBoolean("status_"+name.replace(" ",""),false);
		if(isDownloaded) {
		    FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.readLaw(" + name + ")");
			Intent intent = new Intent(this, ReadingsHome.class);
			startActivity(intent.putExtra("kitab",name));
        }else{
			startService(new Intent(getApplicationContext(), VolleyDownloadLaw.class).putExtra("kitab",name).putExtra("verboseMode",false));
		}
	}

	@Override
	public void onClickSearchDetail(String title) {
	    // Only logs the title; it starts no screen.
	    FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onClickSearchDetail(" + title + ")");
	}

	@Override
	public void onButtonClickedDownloadAll() {
		// Starts the same verbose full download that setupUI starts on first launch.
		Toast.makeText(this, getString(R.string.downloading), Toast.LENGTH_SHORT).show();
		Intent newIntent = new Intent(getApplicationContext(), VolleyDownloadLaws.class);
		newIntent.putExtra("verboseMode", true);
		startService(newIntent);
	}

	@Override
	public void onLawStatusChanged (String law) {
		// The law name goes to the reset service under the same "kitab" key that the download
		// service uses.
		Intent newIntent = new Intent(getApplicationContext(), ResetLaw.class);
		newIntent.putExtra("kitab", law);
		startService(newIntent);
	}
	@Override
	public void onUndownloadedFound (String law) {
	    FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onUndownloadedFound(" + law + ")");
		// Downloads the missing law quietly, with verboseMode false, just like a tap on an entry
		// that is not yet downloaded.
		startService(new Intent(getApplicationContext(), VolleyDownloadLaw.class)
				.putExtra("kitab", law)
				.putExtra("verboseMode",false));
	}

    @Override
    public void onButtonClickedSearch() {
        // Shown under the shared "dialog" tag, so setupUI's check sees this dialog after a
        // rotation.
        DialogConfirmFirstDownload newFragment = DialogConfirmFirstDownload.newInstance(null);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

	@Override
	public void onWordSearchClicked(String word) {
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onWordSearchClicked(" + word + ")");
		//set back to search fragment and pre-searched this term
		HomeSearchFragment searchFragment = mPagerAdapter.getSearchFragment();
		// Only passes the word to the search fragment held by the adapter. No tab change happens
		// in this method.
		searchFragment.fillSearchWord(word);

	}
}
