/*
 * Acts as the app's main screen: it hosts the catalog list fragment, starts the download, reset
 * and purchase-check services, and reacts to their results through a local broadcast receiver that
 * is registered between onResume and onPause. Two asynchronous chains run alongside. In-app
 * billing goes setupBilling, onIabSetupFinished, queryInventoryAsync, onQueryInventoryFinished.
 * Google API sign-in goes onConnectionFailed, resolveSignInError, onActivityResult, connect,
 * onConnected. Both chains end by writing default SharedPreferences flags (hasPremiumUpgrade,
 * isSignedIn) that onResume, onPrepareOptionsMenu and updateUIBilling read back, while the
 * first-download prompt flags survive recreation through the saved instance state.
 */
package com.fenvavel.laws.id.home2;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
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
 *  The Main Activity.
 *  Display the main activity
 */

public class Home extends AppCompatActivity
                  implements GoogleApiClient.OnConnectionFailedListener,
                            IabHelper.QueryInventoryFinishedListener,
                            IabHelper.OnIabSetupFinishedListener,
                            GoogleApiClient.ConnectionCallbacks,
                        ICatalog,
                        ISearch{

    /**
     * Used as the logcat tag and also prepended to many messages, so for example the RC_SIGN_IN
     * log reads "HomeRC_SIGN_IN responseCode-1".
     */
    private static final String TAG = "Home";

    /**
     * The catalog fragment is added under this tag on first creation and looked up by it after
     * recreation; both uses must share the value or the lookup returns null.
     */
    private static final String TAG_FRAGMENT = "fragmentCatalog";

    /* Request code of the +1 intent. */
    private static final int RC_NONE = 0;
    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;
    /* A flag indicating that a PendingIntent is in progress and prevents us
     * from starting further intents.
     */
    private boolean mIntentInProgress;

    /* Track whether the sign-in button has been clicked so that we know to resolve
     * all issues preventing sign-in without waiting.
     */
    private boolean mSignInClicked;
    /* Store the connection result from onConnectionFailed callbacks so that we can
     * resolve them when the user clicks sign-in.
     */
    private ConnectionResult mConnectionResult;
    /* The View in the interface for the Plus One button. */
    PlusOneButton mPlusOneButton;
    /**
     * Set in onCreate, either to a new instance or to the one the fragment manager restored; the
     * broadcast receiver calls reload on it when a law finishes downloading.
     */
    private CatalogListFragment mCatalogListFragment;
    /**
     * Obtained in onCreate; its defaults come from an XML resource, so getString returns those
     * values until a fetch has been activated.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Set when the first-download dialog is shown for a fresh install; saved and restored across
     * recreation under "isDownloading".
     */
    boolean mIsDownloading = false;
    /**
     * Guards setupUI so that the update service and the first-download dialog are triggered once
     * per activity; it is restored from saved state so a rotation does not repeat them.
     */
    boolean mIsAlreadyAsked = false;
    /**
     * Saved and restored under "isDataReady" and logged in onResume.
     */
    private boolean mIsDataReady = false;
    /**
     * Cleared at the end of every onQueryInventoryFinished call, whatever that call's outcome.
     */
    private boolean mIsPurchasingInProgress = false;
    /**
     * Cached copy of the "hasPremiumUpgrade" preference; reloaded in onCreate, onResume and
     * updateUIBilling, and set true here only after a purchase's payload matches the local token.
     */
    private boolean mHasPremiumUpgrade = false;

    /**
     * Created by setupBilling only when a non-empty license key is available; the billing
     * callbacks check it for null because creation can be skipped or fail.
     */
    IabHelper mHelper;
    /**
     * Purchase record for the premium SKU from the latest inventory query, or null when the
     * inventory holds none.
     */
    Purchase mPurchaseSKU = null;

    
    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onCreate()");

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature above must come before this call, because Android rejects window
        // features once content is set; the toolbar and fragment placeholder used below exist only
        // after it.
        setContentView(R.layout.home2);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Loads the flag written by onQueryInventoryFinished, so a previously verified purchase
        // counts before the asynchronous billing setup finishes.
        mHasPremiumUpgrade = settings.getBoolean("hasPremiumUpgrade", false);

        // Restores the flags written by onSaveInstanceState; a missing key defaults to false.
        if (savedInstanceState != null) {
            mIsAlreadyAsked = savedInstanceState.getBoolean("isAlreadyAsked", false);
            mIsDownloading = savedInstanceState.getBoolean("isDownloading", false);
            mIsDataReady = savedInstanceState.getBoolean("isDataReady", false);
            FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "recreating activity due to rotation. mIsDownloading:" +mIsDownloading);
        }

        // check on saved instances for recreation
        if (savedInstanceState == null) {
            // add the fragment
            // mCatalogListFragment not initialised
            //  Activity normal creation (first time)
            mCatalogListFragment = CatalogListFragment.newInstance(null);
            // First creation only. On recreation the fragment manager has already restored the
            // fragment, so it is reused instead of being replaced by a fresh one that would lose
            // its state.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_placeholder, mCatalogListFragment, TAG_FRAGMENT)
                    .commit();
        }
        else {
            // cheapest way to recover fragment
            mCatalogListFragment = (CatalogListFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_FRAGMENT);
        }

        // create the device's key material before any service needs it
        try {
            CryptoUtils.initCrypto(getApplicationContext());
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // A failure is only reported; creation carries on with setupUI and setupBilling.
            FirebaseCrash.report(e);
        }

        // setupUI reads mIsAlreadyAsked, so it has to run after the saved state above has been
        // restored.
        setupUI();



        // Starts the asynchronous billing chain that ends in onQueryInventoryFinished.
        setupBilling();

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Built with no options, so developer mode stays off.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // this is what will load when fetch not finished
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onCreate() mFirebaseRemoteConfig.fetching...");
        // Fetched values younger than this many seconds are served from the local cache instead of
        // the network; 86400 = 24 × 60 × 60.
        long cacheExpiration = 86400; //1 day in seconds
        // The listener is bound to this activity, so it is removed if the activity stops before
        // the fetch completes.
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.OnCompleteListener() success");
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activateFetched();

                            // Read after activation, so these hold the fetched values, or the XML
                            // defaults for keys the server does not supply; they are only logged.
                            String base = mFirebaseRemoteConfig.getString("server_base");
                            String ping = mFirebaseRemoteConfig.getString("url_ping");
                            String download = mFirebaseRemoteConfig.getString("url_download");

                            FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.testFBRC()"
                                    + " inside fetch base:" + base
                                    + " ping:" + ping
                                    + " download:" + download);


                        } else {
                            // On failure, the defaults or any values activated earlier stay in
                            // effect.
                            FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.OnCompleteListener() fail");
                        }
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onSaveInstanceState()");
        // The keys must match those read in onCreate; the super call also saves the fragment state
        // that findFragmentByTag relies on after recreation.
        savedInstanceState.putBoolean("isDownloading", mIsDownloading);
        savedInstanceState.putBoolean("isAlreadyAsked", mIsAlreadyAsked);
        savedInstanceState.putBoolean("isDataReady", mIsDataReady);
        super.onSaveInstanceState(savedInstanceState);
    }


    

	/**
	 * Configures the toolbar, then, once per activity, starts a catalog update and, on a fresh
	 * install, shows the first-download confirmation dialog.
	 */
	public void setupUI(){
		
		// Set up the Toolbar
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.setupUI()");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);
    	
    	toolbar.setTitle(getString(R.string.app_name));
    	
    	// set background color
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	// Context.getColor(int) exists only from API 23; older devices take the deprecated
        	// Resources lookup below.
        	toolbar.setBackgroundColor(getColor(R.color.colorPrimaryDark));
        } else {
        	toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // set actionbar icon
        if (getSupportActionBar() != null){
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing key reads as 0, which the check below treats as a fresh install.
        long numDownloaded = sharedPreferences.getLong("num_downloaded", 0);

        // Skipped when this activity has already asked, or when a dialog tagged "dialog" is
        // already attached, such as one the fragment manager restored after rotation.
        if ((mIsAlreadyAsked == false) && (getSupportFragmentManager().findFragmentByTag("dialog") == null)){

            // Set before anything starts, so a later setupUI call on the same activity does
            // nothing here.
            mIsAlreadyAsked = true;

            // check for updates everytime
            startService(new Intent(getApplicationContext(), VolleyDownloadLaws.class)
                    .putExtra("verboseMode", true));

                // Only a fresh install gets the dialog; the update service above is started either
                // way.
                if (numDownloaded == 0){
                    // real fresh install
                    mIsDownloading = true;

                    // first dismiss any previous
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        getSupportFragmentManager().beginTransaction().remove(prev).commit();
                    }

                    // Create the new dialog, and show it
                    DialogConfirmFirstDownload newFragment = DialogConfirmFirstDownload.newInstance(null);
                    // Shown under the shared "dialog" tag, which the check above and the other
                    // dialog launchers use to find and replace it.
                    newFragment.show(getSupportFragmentManager(), "dialog");
                }
        }
	}

	
	
	

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
    public void onResume() {
        super.onResume();
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onResume() mIsCatalogDataReady:"+mIsDataReady);
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with action "com.fenvavel.gudanghukum.event" and the download services' ACTION.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(AppConfig.BROADCAST_CHANNEL));
        // The same receiver is registered under a second filter so it gets both the app channel
        // and the single-law download action; the single unregister in onPause removes both
        // registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(VolleyDownloadLaw.ACTION));



        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Re-read on every resume so a flag changed while the activity was paused is picked up.
        mHasPremiumUpgrade = settings.getBoolean("hasPremiumUpgrade", false);

        updateUIBilling();
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
    public void onPause() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onPause()");
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
	}
	
	// Handling the received local Intents
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that carry no extras are ignored.
            Bundle b = intent.getExtras();

            if (b != null) {

                FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.broadcastReceiver()  "+b.getInt("code")+" "+ b.getString("message"));

                // A missing "code" reads as 0 and goes to the default branch.
                int resultCode = b.getInt("code", 0);

                // Retrieve the 'data' from the bundle
                String message = b.getString("message");

                // Each known event shows its message as a long toast and then refreshes state;
                // other codes show a short toast only when the message is non-empty.
                switch (resultCode){

                    case AppConfig.BROADCAST_EVENT_PURCHASE_CHECKED: // in-app billing task complete
                        Toast.makeText(Home.this, message, Toast.LENGTH_LONG).show();
                        updateUIBilling();
                        break;

                    case AppConfig.BROADCAST_EVENT_CATALOG_DOWNLOADED: // catalog available
                        Toast.makeText(Home.this, message, Toast.LENGTH_LONG).show();
                        updateUICatalog();
                        break;

                    case AppConfig.BROADCAST_EVENT_LAW_DOWNLOADED: // catalog item downloaded
                        Toast.makeText(Home.this, message, Toast.LENGTH_LONG).show();

                        // The "item" extra names the law whose list entry is refreshed; the
                        // fragment reference was set in onCreate.
                        mCatalogListFragment.reload(b.getString("item"));
                        break;

                    default:
                        if(!message.equals("")) {
                            Toast.makeText(Home.this, message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };

    private void updateUICatalog() {

    }

    @Override
    protected void onStart() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onStart()");
        super.onStart();
        // The client exists only once setupGooglePlayService has built it, so the call is skipped
        // while it is null.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onStop()");
        // Disconnects only a connected client, pairing with the connect in onStart.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Reads the search box, hides the keyboard, and opens SearchHome with the keyword when it has
     * at least three characters; shorter input only shows a toast.
     */
    public void performSearch(){
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.performSearch()");

        EditText etSearch = (EditText) findViewById(R.id.searchText);
        String keyword = etSearch.getText().toString();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Length is measured on the untrimmed text, so "ab " with a trailing space counts as 3
        // characters and is searched.
        if (etSearch.getText().toString().length() < 3){
            Toast.makeText(this, getResources().getString(R.string.keyword_too_short)
                    ,Toast.LENGTH_LONG).show();
        }
        else{
            Intent intent = new Intent(this, SearchHome.class).putExtra("search", keyword);
            startActivity(intent);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // isSignedIn is written by updateUI, whose supportInvalidateOptionsMenu call makes this
        // run again, so the sign-out item follows the connection state.
        boolean isSignedIn = settings.getBoolean("isSignedIn", false);
        MenuItem item = menu.findItem(R.id.mnuSignOut);

        item.setVisible(isSignedIn);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = false;

        // Handle item selection
        if (item.getItemId() == R.id.mnuShare) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=com.fenvavel.laws.id");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
            handled = true;
        }
        else if (item.getItemId() == R.id.mnuCheckConnection){
            startService(new Intent(this, CheckConnection.class));
            handled = true;
        }
        else if (item.getItemId() == R.id.mnuCheckFixPurchase){
            Intent intent = new Intent(this, CheckFixPurchases.class);
            intent.putExtra("verbose_mode", true);
            startService(intent);
            handled = true;
        }
        else if (item.getItemId() == R.id.mnuHelp){
            startActivity(new Intent(this, Help.class));
            handled = true;
        }
        else if (item.getItemId() == R.id.mnuInfo){
            // first dismiss any previous
            FragmentManager fm = getSupportFragmentManager();
            // Any dialog under the shared tag is removed before the about dialog is shown, so only
            // one is attached at a time.
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                fm.beginTransaction().remove(prev).commit();
            }

            // Create the new dialog, and show it
            DialogShowAboutInfo newFragment = DialogShowAboutInfo.newInstance(null);
            newFragment.show(getSupportFragmentManager(), "dialog");

            handled = true;
        }
        else if (item.getItemId() == R.id.mnuSignOut){
            Toast.makeText(this,getString(R.string.signing_out), Toast.LENGTH_SHORT).show();
            // Sign-out proceeds only on a connected client; otherwise just the toast appears.
            if (mGoogleApiClient.isConnected()) {
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                // Revocation completes asynchronously, and signedOut receives its status.
                Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                signedOut(status);
                            }

                        });
            }
            handled = true;
        }

        // Items not matched above are passed to the superclass.
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"Home.onActivityResult(" + requestCode + "," + responseCode + ")");
        // The RC_PLUS_ONE and RC_GPS_INSTALL_UPDATE cases have no break. RC_PLUS_ONE continues
        // into the RC_NONE branch, so updateUI also runs after a +1 result.
        switch (requestCode) {
            case AppConfig.RC_PLUS_ONE: {
                FirebaseCrash.logcat(Log.DEBUG, TAG,TAG + "RC_PLUS_ONEresponse:" + responseCode
                        + " isConnected:" + mGoogleApiClient.isConnected()
                        + " isConnecting:" + mGoogleApiClient.isConnecting());

                // If the user's not signed in, and tried to +1 a page,
                // sign them in and +1 the page if sign in is successful.
                if (responseCode == Activity.RESULT_OK &&
                        !mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    // Marks the attempt as user-driven, so onConnectionFailed resolves errors
                    // straight away instead of only storing them.
                    mSignInClicked = true;
                    mGoogleApiClient.connect();
                }
            }
            case RC_NONE: {
                FirebaseCrash.logcat(Log.DEBUG, TAG,TAG + "RC_NONEresponse:" + responseCode
                        +" isConnected:"+mGoogleApiClient.isConnected()
                        +" isConnecting:"+mGoogleApiClient.isConnecting());

                // Stores the current connection state, re-initialises the +1 button and refreshes
                // the menu.
                updateUI(mGoogleApiClient.isConnected());
                break;
            }
            case AppConfig.RC_SIGN_IN: {
                FirebaseCrash.logcat(Log.DEBUG, TAG,TAG + "RC_SIGN_IN responseCode" + responseCode);
                // If the error resolution was not successful we should not resolve further.
                if (responseCode != RESULT_OK) {
                    // A cancelled or failed resolution stops the loop: later failures are then
                    // only stored, not resolved.
                    mSignInClicked = false;
                }

                // Cleared so the next onConnectionFailed may store its result and start another
                // resolution.
                mIntentInProgress = false;

                if (!mGoogleApiClient.isConnecting()) {
                    // A fresh connect yields either onConnected or a new ConnectionResult after
                    // the resolution.
                    mGoogleApiClient.connect();
                }
                break;
            }
            case AppConfig.RC_GPS_INSTALL_UPDATE: {
                Toast.makeText(this,
                        "Google Play Service installed/updated", Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Checks Play services availability. On success it builds the GoogleApiClient once and wires
     * the +1 button. Otherwise it shows the matching error toast, and for missing, outdated or
     * disabled services also a dialog whose result returns as RC_GPS_INSTALL_UPDATE.
     */
    public void setupGooglePlayService() {

        boolean success = false;
        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.setupGooglePlayService()");
        switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)){

            case ConnectionResult.SUCCESS:
                success = true;
                break;

            case ConnectionResult.SERVICE_MISSING:

                FirebaseCrash.logcat(Log.ERROR, TAG, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_MISSING));
                Toast.makeText(this,
                        GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_MISSING) , Toast.LENGTH_SHORT).show();
                GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_MISSING, this, AppConfig.RC_GPS_INSTALL_UPDATE).show();
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:

                FirebaseCrash.logcat(Log.ERROR, TAG, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED));
                Toast.makeText(this,
                        GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) , Toast.LENGTH_SHORT).show();
                GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, this, AppConfig.RC_GPS_INSTALL_UPDATE).show();
                break;

            case ConnectionResult.SERVICE_DISABLED:

                FirebaseCrash.logcat(Log.ERROR, TAG, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_DISABLED));
                Toast.makeText(this,
                        GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_DISABLED) , Toast.LENGTH_SHORT).show();
                GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_DISABLED, this, AppConfig.RC_GPS_INSTALL_UPDATE).show();
                break;

            case ConnectionResult.SERVICE_INVALID:
                // An invalid service gets only the log and toast, no dialog.
                FirebaseCrash.logcat(Log.ERROR, TAG, GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_INVALID));
                Toast.makeText(this,
                        GooglePlayServicesUtil.getErrorString(ConnectionResult.SERVICE_INVALID) , Toast.LENGTH_SHORT).show();
                break;

            default:
                Toast.makeText(this, "Google Play Service error" , Toast.LENGTH_SHORT).show();
                break;

        }

        if (success == false){
            FirebaseCrash.logcat(Log.WARN, TAG, "Home.setupGooglePlayService() success:fail");
        }
        else {

            // success ,continue preparing google play services
            mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

            // Built only once, so repeated calls keep the same client and its registered
            // callbacks.
            if (mGoogleApiClient == null) {
                // Build the GoogleApiClient to access the Google+ APIs
                mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN)
                        .build();
            }

            if (mPlusOneButton != null) {
                // The click listener chooses between launching the +1 intent and signing in first.
                mPlusOneButton.initialize(
                        "https://market.android.com/details?id=com.fenvavel.laws.id",
                        new PlusOneButton.OnPlusOneClickListener() {
                            @Override
                            public void onPlusOneClick(Intent intent) {
                                FirebaseCrash.logcat(Log.DEBUG, TAG, "Home+1 clicked."
                                        + " mGoogleApiClient.isConnecting():" + mGoogleApiClient.isConnecting()
                                        + " mGoogleApiClient.isConnected():" + mGoogleApiClient.isConnected());

                                // If the client is connected, launch the +1 intent.
                                if (mGoogleApiClient.isConnected()) {
                                    FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "starting activity for result..."
                                            + "action:" + intent.getAction()
                                            + " package:" + intent.getPackage());
                                    // The result returns under RC_NONE, whose branch refreshes the
                                    // sign-in state through updateUI.
                                    startActivityForResult(intent, RC_NONE);
                                } else {
                                    // Otherwise, we probably need to log in first. Set the signin
                                    // clicked flag to true so that we know to handle the resolution
                                    // flow when onConnectionFailed is called, and the begin the sign in
                                    // flow again.
                                    if (mGoogleApiClient.isConnecting() == false) {
                                        // Skipped while a connect is pending; mSignInClicked makes
                                        // the expected connection failure go straight to
                                        // resolveSignInError.
                                        mSignInClicked = true;
                                        mGoogleApiClient.connect();
                                    }
                                }
                            }
                        });
            }


            FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "setupGooglePlayService() completed");
        }

    }

    /**
     * Starts the resolution stored by onConnectionFailed. It requires mConnectionResult to be set,
     * which happens only in onConnectionFailed for a resolvable result while no intent is in
     * progress; a result without a resolution does nothing.
     */
    private void resolveSignInError() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "resolveSignInError()");
        if (mConnectionResult.hasResolution()) {
            try {
                // update the flag immediately so that onConnectionFailed will not call
                // resolveSignInError() as this will be called from onActivityResult as well
                mIntentInProgress = true;
                // calls onActivityResult
                mConnectionResult.startResolutionForResult(this, AppConfig.RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                FirebaseCrash.report(e);
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Called from the revoke callback; a failed status leaves the client connected and the stored
     * sign-in flag unchanged.
     */
    public void signedOut(Status status) {
        if (status.isSuccess()) {
            Toast.makeText(Home.this,
                    getString(R.string
                            .signed_out), Toast.LENGTH_SHORT).show();
            mGoogleApiClient.disconnect();
            updateUI(false);
        }
    }


    /**
     * Dispatches by view id; any other id is ignored.
     */
    public void clickButton(View v) {
        // search
        switch (v.getId()) {
            case R.id.btnSearch:
                performSearch();
                break;

            case R.id.btnRating:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_market))));
                break;
            default:
                break;
        }

    }

    public void onDialogDismissed() {

    }

    /**
     * Store the current sign-in status, refresh the +1 button and the options menu.
     */
    private void updateUI(boolean isSignedIn) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Persisted so onPrepareOptionsMenu, which reads this preference, can show or hide the
        // sign-out item.
        settings.edit().putBoolean("isSignedIn", isSignedIn).apply();

        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + "updating UI:" + isSignedIn);
        if (mPlusOneButton != null) {
            // Re-initialising with a request code lets the button launch its own intent, whose
            // result returns as RC_PLUS_ONE; this replaces the click listener set in
            // setupGooglePlayService.
            mPlusOneButton.initialize("https://market.android.com/details?id=com.fenvavel.laws.id", AppConfig.RC_PLUS_ONE);
        }

        // Triggers onPrepareOptionsMenu again.
        supportInvalidateOptionsMenu();
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,TAG + "onConnectionFailed."
                + " resolution:" + result.hasResolution()
                + " result:" + result.getErrorCode()
                + " mIntentInProgress:" + mIntentInProgress
                + " mSignInClicked:" + mSignInClicked);

        // Errors with no resolution only show the Play services error dialog, where there is one;
        // the sign-in flags stay untouched.
        if (result.hasResolution() == false) {
            // Request code 0 equals RC_NONE, so a result from this dialog runs the RC_NONE branch
            // in onActivityResult.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
        else {

            // Any resolvable failure first records the user as signed out.
            updateUI(false);

            // While a resolution intent is running, its own result drives the next connect, so
            // this failure is neither stored nor resolved.
            if (!mIntentInProgress) {
                // Store the ConnectionResult so that we can use it later when the user clicks
                // 'sign-in'.
                mConnectionResult = result;

                if (mSignInClicked){
                    // The user has already clicked 'sign-in' so we attempt to resolve all
                    // errors until the user is signed in, or they cancel.
                    resolveSignInError();
                }
            }
        }

    }

    /** Set up the in-app billing helper with the license key. */
    void setupBilling(){
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomesetupBilling()");

        // An existing helper is kept, so a second call does not start setup again.
        if (mHelper != null){
            FirebaseCrash.logcat(Log.WARN, TAG, "HomesetupBilling() mHelper:not null. preventing reinstantiation ...");
        }
        else {
            try {
                // Key retrieval may throw; both caught exceptions are shown, reported, and leave
                // mHelper null.
                String key = Vault.getLicenseKey(getApplicationContext());

                // An empty key leaves mHelper null and startSetup uncalled, so neither billing
                // callback fires.
                if (key.isEmpty() == false) {

                mHelper = new IabHelper(this, key);

                mHelper.enableDebugLogging(false);

                // Setup completes asynchronously in onIabSetupFinished, with this activity as
                // listener.
                mHelper.startSetup(this);

                } else {
                    Toast.makeText(this, "cannot retrieve key for billing", Toast.LENGTH_LONG).show();
                    FirebaseCrash.logcat(Log.WARN, TAG, "HomesetupBilling() key:null");
                }
            }
            catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                FirebaseCrash.report(e);
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        FirebaseCrash.logcat(Log.DEBUG, TAG,"Home.InAppBillingSetupFinished()"
                + " isSuccess:" + result.isSuccess()
                + " message:" + result.getMessage());

        // Guards against a helper that is null when setup completes.
        if (mHelper == null) {
            FirebaseCrash.logcat(Log.WARN, TAG, "HomeInAppBillingSetupFinished()"
                    + " mHelper:null preventing crash...");
        } else {
            if (result.isSuccess() == false) {
                FirebaseCrash.logcat(Log.WARN, TAG, "HomeInAppBillingSetupFinished()"
                        + " result:failed preventing crash. result.getMessage():" + result.getMessage());
            } else {
                // The inventory is queried only after a successful setup; the result arrives in
                // onQueryInventoryFinished.
                mHelper.queryInventoryAsync(this);
            }
        }
    }


    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"Home.onQueryInventoryFinished()");
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (mHelper == null) {
            FirebaseCrash.logcat(Log.WARN, TAG,"Home.onQueryInventoryFinished() mHelper:null");
            Toast.makeText(this, getString(R.string
                            .error_iab_helper_null),
                    Toast.LENGTH_SHORT).show();
        } else {

            if (result.isSuccess() == false) {
                FirebaseCrash.logcat(Log.WARN, TAG,"Home.onQueryInventoryFinished() result:fail. result:"+result.getMessage());
                Toast.makeText(this, "fail querying purchase data. "
                        + result.getMessage(), Toast.LENGTH_SHORT).show();
            } else if (inv == null) {
                FirebaseCrash.logcat(Log.WARN, TAG,"Home.onQueryInventoryFinished() inventory:null");

                // The "force_debug" preference decides whether diagnostic toasts appear; with the
                // default false these cases stay silent apart from the log.
                if (settings.getBoolean("force_debug", false)) {
                    Toast.makeText(this, "fail querying purchase data. ", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Do we have the premium upgrade? Convenience state check.
                    mPurchaseSKU = inv.getPurchase(getString(R.string.SKU_PREMIUM_UPGRADE));

                    // No purchase for the premium SKU leaves the stored flag unchanged.
                    if (mPurchaseSKU == null) {
                        FirebaseCrash.logcat(Log.WARN, TAG, "Home.onQueryInventoryFinished() inventory.hasPurchase():no");

                        if (settings.getBoolean("force_debug", false)) {
                            Toast.makeText(this, "no items purchased", Toast.LENGTH_SHORT).show();
                        }


                    } else {

                        // The purchase counts as verified only when its payload is non-empty and
                        // equals the local developer token; every other outcome leaves
                        // hasPremiumUpgrade as it was, never resetting it to false.
                        String developerPayload = mPurchaseSKU.getDeveloperPayload();
                        String localToken = Vault.getDeveloperToken(this, 0);

                        if ((developerPayload == null) || (developerPayload.length() == 0)) {
                            FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onQueryInventoryFinished()."
                                    + " payload:null" + developerPayload);
                            if (settings.getBoolean("force_debug", false)) {
                                Toast.makeText(this, "cannot retrieve purchase validation key", Toast.LENGTH_SHORT).show();
                            }

                        } else if (developerPayload.equals(localToken) == false) {
                            // payload mismatch is only reported in debug mode
                            if (settings.getBoolean("force_debug", false)) {
                                FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onQueryInventoryFinished()"
                                        + ".getDeveloperPayload():" + developerPayload + " local payload:" + localToken);
                                Toast.makeText(this, "purchase key not valid."
                                                + " key:" + HashUtils.convertToHex(
                                        (developerPayload + "|" + localToken).getBytes()),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {


                            FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onQueryInventoryFinished() completed");

                            // Persisted so onCreate and onResume see the upgrade on later starts
                            // before any new query completes.
                            settings.edit().putBoolean("hasPremiumUpgrade", true).apply();
                            mHasPremiumUpgrade = true;

                            if (settings.getBoolean("force_debug", false)) {
                                Toast.makeText(this,
                                        "purchase data verification completed"
                                        , Toast.LENGTH_SHORT).show();
                            }
                            // Reloads the flag just stored.
                            updateUIBilling();
                        }
                    }

            }
        }

        // Reached on every path, including the null-helper and failure branches.
        mIsPurchasingInProgress = false;
    }

    /**
     * Only refreshes mHasPremiumUpgrade from preferences; called on resume, on a purchase-check
     * broadcast and after a successful verification.
     */
    private void updateUIBilling() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mHasPremiumUpgrade = settings.getBoolean("hasPremiumUpgrade", false);

    }


    @Override
    public void onConnected(Bundle bundle) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"Home.onConnected()");

        // We've resolved any connection errors. mGoogleApiClient can be used to
        // access Google APIs on behalf of the user.
        mSignInClicked = false;
        // Clearing mSignInClicked above stops onConnectionFailed from resolving further;
        // updateUI(true) stores the signed-in state and refreshes the menu.
        updateUI(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"Home.onConnectionSuspended()");
        // Reconnects at once and records the user as signed out until onConnected runs again.
        mGoogleApiClient.connect();
        updateUI(false);
    }

    @Override
    public void onWordSearchClicked(String word) {
    }

    @Override
    public void onItemClicked(String name) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Spaces are stripped from the name to build the key, so "Law 12" is looked up as
        // "status_Law12"; a missing key means not downloaded.
        boolean isDownloaded = sharedPreferences.getBoolean("status_"+name.replace(" ", ""), false);

        if (isDownloaded == true) {

            FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.readLaw("+name+")");

            // open the law for reading
            Intent intent = new Intent(this, ReadingsHome.class);
            // The law is passed under "kitab", the same extra the download and reset services
            // receive.
            intent.putExtra("kitab", name);

            startActivity(intent);
        }
        else{
            // A law not yet downloaded is fetched in the background with verbose mode off; this
            // method does not open it afterwards.
            startService(new Intent(getApplicationContext(), VolleyDownloadLaw.class)
                    .putExtra("kitab", name)
                    .putExtra("verboseMode", false));
        }

    }

    @Override
    public void onClickSearchDetail(String name) {
    }

    @Override
    public void onButtonClickedDownloadAll() {

        Toast.makeText(this, getString(R.string.downloading), Toast.LENGTH_SHORT).show();

        // Same service and extra as the update started in setupUI.
        Intent intent = new Intent(getApplicationContext(), VolleyDownloadLaws.class);
        intent.putExtra("verboseMode", true);
        startService(intent);
    }

    @Override
    public void onLawStatusChanged(String name) {

        // reset law, because it is already downloaded
        Intent intent = new Intent(getApplicationContext(), ResetLaw.class);
        intent.putExtra("kitab", name);
        startService(intent);
    }

    @Override
    public void onUndownloadedFound(String name) {

        FirebaseCrash.logcat(Log.DEBUG, TAG, "Home.onUndownloadedFound("+name+")");

        // Same request as tapping an undownloaded item in onItemClicked.
        startService(new Intent(getApplicationContext(), VolleyDownloadLaw.class)
                .putExtra("kitab", name)
                .putExtra("verboseMode", false));
    }

    @Override
    public void onButtonClickedSearch() {
        // Replaces any dialog under the shared tag, as the about dialog in the menu does.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }

        // Create the new dialog, and show it
        HomeSearchDialogFragment newFragment = HomeSearchDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

}
