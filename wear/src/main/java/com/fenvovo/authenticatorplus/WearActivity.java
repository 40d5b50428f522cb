/*
 * Shows one-time codes for accounts synced from the phone, one card per row of a GridViewPager. A
 * GoogleApiClient is connected in onCreate and again in onResume. onConnected adds data, message
 * and node listeners and checks for reachable nodes with the "authplus_accounts" capability. The
 * "/accounts" data item is then parsed on an AsyncTask into Account objects, which are stored in
 * AccountHolder and handed to a new CardPagerAdapter. A CountdownTimer drives the current card's
 * progress and, at each step end, its code. Codes are generated and shown only while the static
 * isSyncConnected flag or the WearSettings show-always flag is true.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import timber.log.Timber;
import vendor.sdk.android.core.lifecycle.SdkLifecycle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.fenvovo.authenticatorplus.util.TextUtil;
import com.fenvovo.authenticatorplus.importer.WearSettings;
import com.fenvovo.authenticatorplus.c.TimeStep;
import com.fenvovo.authenticatorplus.c.CodeException;
import com.fenvovo.authenticatorplus.c.CodeSource;
import com.fenvovo.authenticatorplus.c.CountdownTimer;
import com.fenvovo.authenticatorplus.c.AccountHolder;
import com.fenvovo.authenticatorplus.c.Account;
import com.fenvovo.authenticatorplus.c.TotpCodeSource;
import com.fenvovo.authenticatorplus.c.TimeSource;
import com.fenvovo.authenticatorplus.ui.CardPagerAdapter;
import com.fenvovo.authenticatorplus.ui.Notifier;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WearActivity extends Activity implements GridViewPager.OnPageChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener {

    /**
     * Set by the window-insets listener and passed to CardPagerAdapter each time accounts are
     * shown.
     */
    private boolean isRound = false;
    /**
     * Lets only the first connection failure that has a resolution start it; nothing here clears
     * it.
     */
    boolean resolutionInProgress;
    /**
     * Set by the insets listener and never set back to false in this class; it goes to
     * CardPagerAdapter together with isRound.
     */
    private boolean isMoto360 = false;

    /**
     * Static and public, so it outlives the activity instance. Capability results set it; any peer
     * disconnect clears it; generateCode and refreshCurrentCard combine it with the show-always
     * setting.
     */
    public static boolean isSyncConnected = false;

    /**
     * Static, and replaced on every onCreate through setUpViews.
     */
    private static TimeSource sharedTimeSource;
    /**
     * Taken from the code source in setUpViews; its step length scales the countdown progress.
     */
    private TimeStep timeStep;

    /**
     * Row of the selected card; used both as the code position and in the fragment tag lookup.
     */
    private int currentPage = 0;
    private TimeSource timeSource;
    /**
     * Last fraction set by the timer, kept so updateProgress can apply it once a card fragment is
     * found.
     */
    private double progressFraction;
    /**
     * Only logged here; showAccounts reads the extra from the intent again.
     */
    private String issuerToShow;
    private CountdownTimer countdownTimer;
    private Handler handler;
    /**
     * Cached fragment for currentPage: reassigned on page change and timer start, and looked up
     * again whenever it is null.
     */
    private CardPagerAdapter.CardFragment currentCard;

    @BindView(R.id.progress)
    public CircularProgressBar progress;

    @BindView(R.id.pager)
    public GridViewPager viewPager;

    private CardPagerAdapter cardAdapter;
    private GoogleApiClient apiClient;
    private CapabilityApi.CapabilityListener capabilityListener;
    /**
     * Static like sharedTimeSource and replaced on every setUpViews.
     */
    private static CodeSource codeSource;
    @BindView(R.id.error_message)
    public TextView errorMsg;

    /**
     * False until the first accounts are shown; it controls the "accounts updated" notice and
     * whether onResume restarts the timer.
     */
    private boolean accountsLoaded = false;

    /**
     * Lower-cased issuer of each page, used to find the card to show.
     */
    private SparseArray<String> issuerNames = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before anything touches progress, viewPager or errorMsg.
        setUpViews();
        handler = new Handler();
        apiClient =
                new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
        // Connecting is asynchronous; onConnected or onConnectionFailed is called later.
        apiClient.connect();

        // DataLayerListenerService puts this extra, already lower-cased, when it opens the
        // activity for a "/cloud_to_wear" message.
        issuerToShow = getIntent().getStringExtra("ISSUER_TO_SHOW");
        Timber.d("issuerToShow " + issuerToShow);
    }


    public void setUpViews() {

        setContentView(R.layout.activity_wear);
        // Fills the @BindView fields through the generated view binder.
        ButterKnife.bind(this);

        final ViewGroup rootView = (ViewGroup) ButterKnife.findById(this, R.id.root_view);
        rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                                                    @Override
                                                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                                                        // Because && binds tighter than ||, a positive
                                                        // system-window bottom inset alone sets the flag;
                                                        // without one, the insets must be round, on API 21
                                                        // exactly, with a positive stable bottom inset.
                                                        if (insets.isRound() && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && insets.getStableInsetBottom() > 0
                                                                || insets.getSystemWindowInsetBottom() > 0) {
                                                            Timber.d("moto 360");
                                                            isMoto360 = true;
                                                        }

                                                        isRound = insets.isRound();
                                                        // Lets the root view apply the insets itself; they
                                                        // are returned unchanged.
                                                        rootView.onApplyWindowInsets(insets);
                                                        return insets;
                                                    }
                                                }
        );

        viewPager.setOnPageChangeListener(this);

        // Every call creates a new time source and TOTP code source and passes the source to
        // TotpCodeSource.setInstance; the step and time source used by the timer come from that
        // source.
        sharedTimeSource =  new TimeSource(this);
        codeSource = new TotpCodeSource(sharedTimeSource);
        TotpCodeSource.setInstance(codeSource);
        timeStep = codeSource.getTimeStep();
        timeSource = codeSource.getTimeSource();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkLifecycle.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() keeps returning the starting intent and the
        // issuer lookup in showAccounts uses its extra.
        super.onNewIntent(intent);
    }

    private void showAccounts(ArrayList<Account> data) {
        // Stops ticks to the old cards while the adapter is replaced; startTimer restarts it
        // afterwards.
        cancelTimer();
        cardAdapter = new CardPagerAdapter(getFragmentManager(), data, isRound, isMoto360);
        viewPager.setAdapter(cardAdapter);

        // Reset so that code generation and the tag lookup target the first card of the new
        // adapter.
        currentPage = 0;

        startTimer();
        setLoading(false);

        // True only on the second and later loads, because the flag is set at the end of this
        // method.
        if(accountsLoaded){
            Notifier.show(this, R.string.accounts_updated);
        }

        // Move to the card of the issuer named in the intent, if any
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String issuerToShow = getIntent().getStringExtra("ISSUER_TO_SHOW");
                Timber.d("ISSUER_TO_SHOW " + issuerToShow);
                // The runnable runs 100 ms later on the handler.
                if (TextUtil.isNotEmpty(issuerToShow)) {
                    int index = -1;
                    for (int i = 0; i < issuerNames.size(); i++) {

                        String key = issuerNames.get(i, "");
                        // Empty issuers are skipped because "" is contained in every string. The
                        // last matching page wins: for the request "mygithub" with issuers "git"
                        // on row 0 and "github" on row 2, index ends as 2.
                        if (!key.isEmpty() && issuerToShow.contains(key)) {
                            index = i;
                        }

                    }
                    Timber.d("index - " +index);
                    if (index!= -1) {
                        // Moves to the matched row, column 0, with smooth scrolling.
                        viewPager.setCurrentItem(index, 0, true);

                    }
                }
            }
        }, 100);

        accountsLoaded = true;
    }


    public void setLoading(boolean isLoading) {

        // When loading, the spinner is shown and the pager hidden; otherwise the reverse. The
        // error text is hidden in both cases.
        if (isLoading) {
            ((CircularProgressDrawable) progress.getIndeterminateDrawable()).start();
        } else {
            ((CircularProgressDrawable) progress.getIndeterminateDrawable()).progressiveStop();
        }
        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        errorMsg.setVisibility(View.GONE);
    }

    /**
     * Leaves the pager's visibility as it is and stops and hides the spinner; the error text is
     * also the button that asks the phone to open the app.
     */
    public void showError(int msg) {
        errorMsg.setText(msg);
        errorMsg.setVisibility(View.VISIBLE);
        ((CircularProgressDrawable) progress.getIndeterminateDrawable()).progressiveStop();
        progress.setVisibility(View.GONE);
    }

    private String generateCode(int pos) {
        String code;

        // The same condition decides in refreshCurrentCard whether the card hides its code.
        if (isSyncConnected || WearSettings.INSTANCE.isShowAlways()) {
            try {
                code = codeSource.getCode(pos);
            } catch (CodeException e) {
                e.printStackTrace();
                // A failed generation shows the same placeholder as a hidden code.
                code = "XXXXXX";
            }

        } else {

            code = "XXXXXX";
        }

        return code;
    }

    @Override
    public void onPageSelected(int row, int column) {

        // Each account is a row, so the column is ignored.
        currentPage = row;

        // Re-resolved before refreshing, or the previous page's fragment would get this page's
        // code.
        currentCard = currentCardFragment();
        refreshCurrentCard();
    }

    private void cancelTimer() {
        if (countdownTimer != null) {
            // Nulled so a later cancel or start does not act on a stopped timer.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    private void startTimer() {
        cancelTimer();
        // The card is looked up again so ticks reach the fragment for currentPage.
        currentCard = currentCardFragment();
        countdownTimer = new CountdownTimer(timeStep, timeSource, 40);
        countdownTimer.setListener(new CountdownTimer.TickListener() {
            @Override
            public void onCountdownTick(long remainingMillis) {
                // Ticks arriving after finish() are dropped, so no view of a finishing activity is
                // touched.
                if (!isFinishing()) {
                    onTick(remainingMillis);
                }
            }

            @Override
            public void onCountdownFinished() {
                if (!isFinishing()) {
                    onTimerFinished();
                }
            }
        });
        countdownTimer.start();
    }


    private void onTick(long millisRemaining) {
        // Remaining time divided by the step period gives the share of the step left; if
        // getPeriodMillis returns 30000 and 15000 ms remain, the fraction is 0.5.
        double newProgress = (double) millisRemaining / TextUtil.getPeriodMillis(timeStep.getStepSeconds());

        setProgress(newProgress);
    }


    private void setProgress(double fraction) {
        progressFraction = fraction;
        updateProgress();
    }

    private void onTimerFinished() {
        // The new step's code is shown first, then the progress goes back to full.
        refreshCurrentCard();

        setProgress(1.0);
    }

    private void updateProgress() {
        // The fragment may not have been attached when currentCard was last looked up.
        if (currentCard == null) {
            currentCard = currentCardFragment();
        }

        if (currentCard != null) {
            currentCard.setProgress(progressFraction);
        }
    }

    public void refreshCurrentCard() {
        Timber.d("mCurrentCard is null ? %s", Boolean.valueOf(currentCard == null));
        if (currentCard == null) {
            currentCard = currentCardFragment();
        }

        if (currentCard != null) {
            // The card gets both its page and the code for that page.
            currentCard.setCode(currentPage, generateCode(currentPage));
            // Codes are hidden unless the phone is reachable or the user chose to always show them
            currentCard.setCodeHidden(!(isSyncConnected || WearSettings.INSTANCE.isShowAlways()));
        }
    }

    private CardPagerAdapter.CardFragment currentCardFragment() {

        // Fragments are found by the tag "android:switcher:<pager id>:<page>"; this returns null
        // while no fragment with that tag is attached, and every caller checks for null.
        return (CardPagerAdapter.CardFragment) getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + currentPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause disconnects; reconnecting lets onConnected add the listeners again.
        apiClient.connect();
        // The first timer start comes from showAccounts; here it is restarted only once accounts
        // exist.
        if (accountsLoaded) {
           startTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed while the client is still connected, since each call takes the
        // client.
        Wearable.DataApi.removeListener(apiClient, this);
        Wearable.MessageApi.removeListener(apiClient, this);
        Wearable.NodeApi.removeListener(apiClient, this);
        // The listener is the one created by registerCapabilityListener in onConnected.
        Wearable.CapabilityApi.removeCapabilityListener(apiClient, capabilityListener, "authplus_accounts");

        apiClient.disconnect();
        // No ticks while paused; onResume starts a new timer.
        cancelTimer();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Listeners are added again on every connect. queryCapabilities checks the current state
        // once, and the capability listener reports later changes.
        Wearable.DataApi.addListener(apiClient, this);
        Wearable.MessageApi.addListener(apiClient, this);
        Wearable.NodeApi.addListener(apiClient, this);
        queryCapabilities();
        registerCapabilityListener();
    }

    private void registerCapabilityListener(){
        capabilityListener = new CapabilityApi.CapabilityListener() {
            @Override
            public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
                // An empty node set changes nothing here; losing the phone is handled in
                // onPeerDisconnected.
                if (!capabilityInfo.getNodes().isEmpty()) {
                    // Reloads only while the error text is showing, which only showError does. The
                    // spinner is posted to the handler created in onCreate so the view change runs
                    // on that thread.
                    if (errorMsg.isShown()) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setLoading(true);
                            }
                        });

                        loadDataItems();

                    }
                    // The flag is set before setSyncAndRefresh is called with the same value.
                    isSyncConnected = true;
                    setSyncAndRefresh(true);
                }

            }

        };
        Wearable.CapabilityApi.addCapabilityListener(apiClient, capabilityListener, "authplus_accounts");
    }

    private void queryCapabilities(){
        // FILTER_REACHABLE limits the result to nodes that can be reached now.
        Wearable.CapabilityApi.getCapability(apiClient, "authplus_accounts", CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult capabilityResult) {
                if (capabilityResult.getStatus().isSuccess()) {
                    // Calls the private onCapabilityChanged below, not the listener registered in
                    // registerCapabilityListener.
                    onCapabilityChanged(capabilityResult.getCapability());
                } else {
                    // On failure the sync flag is left as it was and no data is loaded.
                    Timber.e("setOrUpdateNotification() Failed to get capabilities, " +
                            "status: " + capabilityResult.getStatus().getStatusMessage());
                }
            }
        });
    }

    private void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Set<Node> nodes = capabilityInfo.getNodes();
        Timber.d("Number of connected nodes " + nodes.size());
        // Data items are loaded whether or not a node is reachable; only the flag differs.
        isSyncConnected =  !nodes.isEmpty();
        loadDataItems();

    }

    private void loadDataItems() {

        // Reads all data items the client can see, not only the ones changed since the last call.
        Wearable.DataApi.getDataItems(apiClient)
                .setResultCallback(new ResultCallback<DataItemBuffer>() {
                    @Override
                    public void onResult(DataItemBuffer dataItems) {

                        Timber.d("dataItems.count " + dataItems.getCount());
                        boolean itemFound = false;

                        // Each "/accounts" item starts its own loader task; if several match, each
                        // rebuilds the adapter when it finishes.
                        for (DataItem item : dataItems) {

                            if (item.getUri().getPath().equals("/accounts")) {

                                final DataMapItem dataMap =
                                        DataMapItem.fromDataItem(item);
                                AccountLoaderTask accountLoaderTask = new AccountLoaderTask();
                                accountLoaderTask.execute(dataMap);
                                itemFound = true;
                            }

                        }

                        // With no accounts item, the user is asked to sync from the phone.
                        if (!itemFound) {
                            showError(R.string.open_mobile_sync);
                        }

                        // Released after the loop; each DataMapItem has already been built from
                        // its item.
                        dataItems.release();

                    }

                });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {

        Timber.d("result.hasResolution() " + result.hasResolution());
        // Without a resolution, a Play services error notification is shown and the activity
        // closes.
        if (!result.hasResolution()) {

            com.google.android.gms.common.GooglePlayServicesUtil.showErrorNotification(result.getErrorCode(), this);
            finish();
        } else {

            if (!resolutionInProgress) {
                resolutionInProgress = true;
                try {

                    finish();
                    // The resolution starts with request code 1, after finish() has been called.
                    result.startResolutionForResult(this, 1);
                } catch (IntentSender.SendIntentException e) {
                    Timber.e(e, "Exception while starting resolution activity");


                }
            }

        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // Frozen copies stay valid after the buffer is released on the next line.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        dataEvents.release();

        for (DataEvent event : events) {
            // Only changed items are acted on; deletions leave the current cards as they are.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                final DataItem item = event.getDataItem();
                final String uri = item.getUri().getPath();
                Timber.d("URL " + item.getUri());

                // Same path and same loader as in loadDataItems, so a phone-side update rebuilds
                // the cards.
                if ("/accounts".equals(uri)) {
                    final DataMapItem dataMap =
                            DataMapItem.fromDataItem(event.getDataItem());
                    AccountLoaderTask accountLoaderTask = new AccountLoaderTask();
                    accountLoaderTask.execute(dataMap);
                }


            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // DataItem deleted
            }
        }
    }

    /**
     * Loads the icons of accounts after the first two in the background, once the cards are shown,
     * and stores them in AccountHolder by uid.
     */
    class IconLoaderTask extends AsyncTask<ArrayList<DataMap>, Void, Void> {

        @Override
        protected Void doInBackground(ArrayList<DataMap>... params) {
            ArrayList<DataMap> accountItems = params[0];

            final AccountHolder accountHolder = AccountHolder.INSTANCE;

            // The first two icons are already loaded with the accounts
            for (int i = accountItems.size(); i > 2; i--) {
                // With 5 accounts, i runs 5, 4, 3, so indices 4, 3 and 2 are loaded, last first.
                final DataMap itemAccoutMap = accountItems.get(i - 1);

                if (itemAccoutMap.containsKey("icon")) {
                    // This call blocks; a null bitmap from an unknown asset is stored as is.
                    Bitmap bitmap = loadAssetBitmap(apiClient, itemAccoutMap.getAsset("icon"));
                    accountHolder.putIcon(itemAccoutMap.getString("uid"), bitmap);
                }

            }

            return null;
        }
    }

    /**
     * Builds accounts off the main thread; onPostExecute then shows them on the main thread.
     */
    class AccountLoaderTask extends AsyncTask<DataMapItem, Void, ArrayList<Account>> {

        /**
         * Kept so onAccountsLoaded can pass the same list to IconLoaderTask.
         */
        ArrayList<DataMap> accountItems;

        @Override
        protected ArrayList<Account> doInBackground(DataMapItem... params) {
            // Only the first DataMapItem is read.
            return buildAccounts(params);

        }

        @Override
        protected void onPostExecute(ArrayList<Account> accounts) {
            onAccountsLoaded(accounts);
        }

        protected ArrayList<Account> buildAccounts(DataMapItem... params) {


            // Refilled so that each index matches the pager row of the same account.
            issuerNames.clear();

            final java.util.ArrayList<Account> accounts = new java.util.ArrayList<>();


            // -1 marks a missing key and leaves the time source's correction unchanged; a real
            // value of -1 is treated the same way.
            long timeCorrection = params[0].getDataMap().getLong("timecorrection", -1);
            if (timeCorrection != -1) {
                timeSource.setTimeCorrection(timeCorrection);
            }

            accountItems = params[0].getDataMap().getDataMapArrayList("accounts");

            Timber.d("Number of accounts " + accountItems.size());

            if (!accountItems.isEmpty()) {
                final AccountHolder accountHolder = AccountHolder.INSTANCE;

                for (int i = 0; i < accountItems.size(); i++) {
                    final DataMap itemAccoutMap = accountItems.get(i);
                    // Each account is built from its DataMap converted to a Bundle.
                    final Account account = new Account(itemAccoutMap.toBundle());

                    // An empty string keeps every row present in the map; the issuer matcher skips
                    // empty entries.
                    issuerNames.put(i, TextUtil.isNotEmpty(account.getIssuer()) ? account.getIssuer().toLowerCase() : "");

                    // Only the first two icons are loaded here, which keeps this task shorter;
                    // IconLoaderTask loads the rest after the cards are shown.
                    if ( i< 2 && itemAccoutMap.containsKey("icon")) {

                        Bitmap bitmap = loadAssetBitmap(apiClient, itemAccoutMap.getAsset("icon"));
                        accountHolder.putIcon(account.getUid(), bitmap);
                    }



                    accounts.add(account);



                }
            }
            return accounts;
        }

        protected void onAccountsLoaded(ArrayList<Account> accounts) {
            // An empty list shows the "no accounts" error and leaves the current adapter in place.
            if (!accounts.isEmpty()) {

                cancelTimer();
                // showAccounts hides the spinner again through setLoading(false).
                setLoading(true);

                AccountHolder accountHolder = AccountHolder.INSTANCE;

                // The list is stored in AccountHolder before the new adapter is created.
                accountHolder.setAccounts(accounts);
                showAccounts(accounts);

                IconLoaderTask iconLoaderTask = new IconLoaderTask();
                // Passes the DataMap list kept by buildAccounts, so icon indices match the account
                // rows.
                iconLoaderTask.execute(accountItems);

            } else {
                showError(R.string.open_mobile_no_accounts);
            }
        }
    }

    public Bitmap loadAssetBitmap(GoogleApiClient googleApiClient,
                                                        Asset asset) {
        // Callers must pass an asset; a null one throws IllegalArgumentException.
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }

        DataApi.GetFdForAssetResult assetResult =
                Wearable.DataApi.getFdForAsset(googleApiClient, asset).await();
        Bitmap bitmap = null;

        InputStream assetInputStream = assetResult.getInputStream();

        // An unknown asset yields no stream, so null is returned without decoding.
        if (assetInputStream == null) {
            Log.w("MainActivity", "Requested an unknown Asset.");
            return null;
        }
        // decode the stream into a bitmap
        bitmap = BitmapFactory.decodeStream(assetInputStream);
        // The result is released only after the stream has been decoded.
        assetResult.release();

        return bitmap;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        // Stores the setting and redraws the current card so a settings change shows at once. The
        // sync state is left as it was.
        if (messageEvent.getPath().equals("/settings")) {
            final DataMap dataMapItem =
                    DataMap.fromByteArray(messageEvent.getData());
            // A missing key reads as false.
            boolean showAlwaysInWear = dataMapItem.getBoolean("SETTINGS_SHOW_ALWAYS_KEY", false);

            Timber.d("showAlways" + showAlwaysInWear);
            WearSettings.INSTANCE.setShowAlways(showAlwaysInWear);
            // Passing the current flag keeps the sync state unchanged and only redraws the card.
            setSyncAndRefresh(isSyncConnected);
        }


    }

    @Override
    public void onPeerConnected(Node node) {

    }

    @Override
    public void onPeerDisconnected(Node node) {

        // The flag is cleared whichever peer left, so codes are hidden unless show-always is set.
        isSyncConnected = false;
        setSyncAndRefresh(isSyncConnected);

    }

    private void setSyncAndRefresh(boolean isConnected) {
        // Writes the static flag shared by all instances.
        this.isSyncConnected = isConnected;
        // Posted to the handler created in onCreate, so callbacks from other threads never touch
        // the card directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshCurrentCard();


            }
        });

    }


    /**
     * Runs when the error text is tapped; the generated view binder also wires this click.
     */
    @OnClick(R.id.error_message)
    public void onOpenInMobile() {

        Wearable.CapabilityApi.getCapability(apiClient, "authplus_accounts", CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult capabilityResult) {
                if (capabilityResult.getStatus().isSuccess()) {
                    final Set<Node> connectedNodes = capabilityResult.getCapability().getNodes();

                    // The open request goes to every reachable node that has the capability.
                    if (!connectedNodes.isEmpty()) {
                        for (Node node : connectedNodes) {
                            sendOpenMobileApp(node.getId());
                        }

                        // Success is shown as soon as the sends are queued, before their results
                        // arrive.
                        showConfirmation(true);
                    } else {

                        showConfirmation(false);
                    }


                } else {
                    // A failed query is only logged; no confirmation is shown.
                    Timber.e("setOrUpdateNotification() Failed to get capabilities, " +
                            "status: " + capabilityResult.getStatus().getStatusMessage());
                }

            }
        });
    }

    private void sendOpenMobileApp(String nodeId) {
        // An empty node id, or a client that is missing or disconnected, means no message is sent
        // and nothing is logged.
        if (TextUtil.isNotEmpty(nodeId)) {
            if (apiClient != null && apiClient.isConnected()) {

                // No payload is sent; the "/open_mobile_app" path alone carries the request.
                Wearable.MessageApi.sendMessage(apiClient, nodeId, "/open_mobile_app", null)
                        .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult result) {
                        if (!result.getStatus().isSuccess()) {
                            Timber.e("Failed to send message with status code: "
                                    + result.getStatus().getStatusCode());

                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the system confirmation screen with the open-on-phone animation when a node was found,
     * or the failure animation when none was reachable.
     */
    private void showConfirmation(boolean isSucceeded) {
        Intent intent = new Intent(this, ConfirmationActivity.class);
        if (isSucceeded) {
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Succeeded!");
        } else {
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.FAILURE_ANIMATION);
            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Mobile not connected.");
        }

        startActivity(intent);
    }

    @Override
    public void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


}
