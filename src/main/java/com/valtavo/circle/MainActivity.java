/*
 * Runs the main screen of a VPN client. It binds to and starts the VPN service, observes the
 * shared ServerListManager, and drives two buttons from two string states. Service messages set
 * connectStatus through dispatchConnectStatus. Server list notifications arrive in update and go
 * through dispatchServerListState, which also resets connectStatus unless activeStatusOr finds a
 * live connection. Connecting goes through connectVpn, which either asks for VPN consent or calls
 * onActivityResult directly. onActivityResult also handles a server picked in
 * SelectServerActivity, and a pick made while connected sets reconnectPending so the next
 * disconnected status reconnects.
 */
package com.valtavo.circle;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.cpp.tun.TunHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.statusbar.tint.StatusBarTint;
import com.valtavo.circle.service.CenterVpnServcie;
import com.valtavo.ipc.CenterVpnCallback;
import com.valtavo.ipc.CenterVpnInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends AppCompatActivity implements Observer {
    /**
     * One callback object is registered with the service each time it connects, so status messages
     * come back through this instance.
     */
    private VpnCallback vpnCallback = new VpnCallback();

    // service
    private String serviceAction = "com.circle.vpn.service";
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every remote call
     * goes through it.
     */
    private CenterVpnInterface vpnService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainActivity.this.vpnService = CenterVpnInterface.CenterVpnInterfaceStub.asInterface(service);
            try {
                // The callback is registered before the status is read, and this first read fills
                // connectStatus, which the connect button's handler needs.
                MainActivity.this.vpnService.registerCallback(MainActivity.this.vpnCallback);

                // Get current connect status
                MainActivity.this.dispatchConnectStatus(MainActivity.this.vpnService.getStatus());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainActivity.this.vpnService = null;
        }
    };


    /**
     * Holds one of the status strings handled in dispatchConnectStatus; it is written on whatever
     * thread reports the status.
     */
    private String connectStatus;
    /**
     * Mirrors the state last passed to dispatchServerListState; the select-server button acts only
     * on the success and failed values.
     */
    private String serverListState;
    private ServerItem selectedServer;
    private Button menuButton;
    private LinearLayout serverSelectButton;
    private TextView serverNameText;
    private LinearLayout connectButton;
    private TextView connectText;

    // admob
    private LinearLayout centerAdLayout;
    private LinearLayout bottomAdLayout;
    private AdView centerAdView;
    private AdView bottomAdView;

    private DrawerLayout drawerLayout;
    private List<MenuItem> menuItems = new ArrayList<>();
    private ListView leftMenuList;

    /**
     * Set when the user picks a server while connected. The next Disconnected, InitConnect or
     * Disconnected_Error status clears it and connects again.
     */
    private boolean reconnectPending = false;

    static {
        // Loads the native library once, when the class is initialized, before any instance
        // exists.
        System.loadLibrary("vpn");
    }

    ServerListManager serverManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);


        // Shared manager instance; this activity stays an observer until onDestroy removes it.
        this.serverManager = ServerListManager.getInstance(getApplicationContext());
        this.serverManager.addObserver(this);

        drawerLayout = findViewById(R.id.drawer_layout);


        //left menu items
        MenuItem rateusMenuItem = new MenuItem("Rate Us", R.drawable.ic_rateus);
        this.menuItems.add(rateusMenuItem);

        MenuItem shareMenuItem = new MenuItem("Tell your friend", R.drawable.ic_share);
        this.menuItems.add(shareMenuItem);

        MenuItem aboutMenuItem = new MenuItem("About", R.drawable.ic_about);
        this.menuItems.add(aboutMenuItem);

        LeftMenuAdapter leftMenuAdapter = new LeftMenuAdapter(this, R.layout.left_menu_item, this.menuItems);
        leftMenuList = findViewById(R.id.left_menu_list);
        leftMenuList.setAdapter(leftMenuAdapter);
        leftMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Positions match the order the items were added above: 0 rate, 1 share, 2 about.
                if (position == 0) {
                    rateApp();
                    Amplitude.getInstance().logEvent("EVENT_CLICK_MENU_RATE_US");
                } else if (position == 1) {
                    shareApp();
                    Amplitude.getInstance().logEvent("EVENT_CLICK_MENU_SHARE");
                } else if (position == 2) {
                    openAbout();
                    Amplitude.getInstance().logEvent("EVENT_CLICK_MENU_ABOUT");
                }
            }
        });

        // set status bar color
        StatusBarTint.setColor(this,this.getResources().getColor(R.color.colorGrayD4));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        // custom action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        View customActionBar = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_actionbar,null);
        actionBar.setCustomView(customActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        menuButton = findViewById(R.id.actionbar_left_icon);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the drawer that is anchored at the start edge.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        Button actionbarRightIcon = customActionBar.findViewById(R.id.actionbar_right_icon);
        actionbarRightIcon.setVisibility(View.VISIBLE);
        actionbarRightIcon.setBackground(this.getResources().getDrawable(R.drawable.ic_share));
        actionbarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });


        // init admob
        initAds();

        // Service binding
        Intent intent = new Intent();
        intent.setAction(serviceAction);
        intent.setPackage(getPackageName());
        // Binding with BIND_AUTO_CREATE supplies the binder, and the separate startService keeps
        // the service running after this activity unbinds in onDestroy.
        this.bindService(intent, serviceConnection,BIND_AUTO_CREATE);
        this.startService(new Intent(this, CenterVpnServcie.class));

        // selected server name
        this.serverNameText = this.findViewById(R.id.btn_select_server_txt);

        // set click event for select server button
        this.serverSelectButton = this.findViewById(R.id.btn_select_server);
        this.serverSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // re-fetch for server list
                if (serverListState.equals("GetServerListFailed")) {
                    Amplitude.getInstance().logEvent("EVENT_CLICK_BTN_SELECT_SERVER_REFRESH");
                    serverManager.fetchServerList();
                }

                // start select server activity
                if (serverListState.equals("GetServerListSuccess")) {
                    Amplitude.getInstance().logEvent("EVENT_CLICK_BTN_SELECT_SERVER_ACTIVITY");

                    Intent i = new Intent(MainActivity.this,SelectServerActivity.class);
                    // Request code 0 is also used for the VPN consent request; onActivityResult
                    // tells them apart by result code, 1000 meaning a picked server.
                    MainActivity.this.startActivityForResult(i,0);
                }
            }
        });

        // set click event for connect button
        this.connectText = this.findViewById(R.id.btn_connect_txt);
        this.connectButton = this.findViewById(R.id.btn_connect);
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // connect vpn
                if (connectStatus.equals("InitConnect") || connectStatus.equals("Disconnected") || connectStatus.equals("Disconnected_Error")) {
                    Amplitude.getInstance().logEvent("EVENT_CLICK_BTN_CONNECT_START_CONNECT_" + connectStatus);
                    connectVpn();
                } else if (connectStatus.equals("Connected") || connectStatus.equals("Connecting")) {
                    Amplitude.getInstance().logEvent("EVENT_CLICK_BTN_CONNECT_DISCONNECT_" + connectStatus);
                    disconnectVpn();
                } else if (connectStatus.equals("RefreshServerList")) {
                    Amplitude.getInstance().logEvent("EVENT_CLICK_BTN_CONNECT_REFRESH_" + connectStatus);
                    serverManager.fetchServerList();
                }
            }
        });

        // Get current app version
        TextView versionText = this.findViewById(R.id.main_txt_version);
        versionText.setText(VersionInfo.getVersion());

        // The cached list is loaded first. An empty cache triggers a normal fetch, whose getting,
        // success or failed notifications drive the UI. A non-empty cache is refreshed silently
        // and reported as silent_success.
        serverManager.loadCachedServerList();
        if (serverManager.isServerListEmpty()) {
            serverManager.fetchServerList();
        } else {
            serverManager.refreshServerListSilently();
        }

        Log.d("DEBUG", TunHelper.getDebugInfo());
    }

    /**
     * The field is written on the caller's thread, often the binder thread via VpnCallback, while
     * the text changes are run on the UI thread.
     */
    private void dispatchConnectStatus(final String status) {
        Log.d("VPN_STATUS", "dispatchConnectStatus:" + status);

        this.connectStatus = status;

        // update UI
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case "Connecting":
                        connectText.setText("Connecting");
                        break;
                    case "Connected":
                        connectText.setText("Connected !");
                        break;
                    case "Disconnected_Error":
                        connectText.setText("Error! Click to retry!");
                        // reconnect if a server change is pending
                        if(reconnectPending) {
                            reconnectPending = false;
                            connectVpn();
                        }
                        break;
                    case "Disconnecting":
                        connectText.setText("Disconnecting");
                        break;
                    case "InitConnect":
                    case "Disconnected":
                        connectText.setText("Click to Connect !");
                        // auto reconnect when changed server
                        if(reconnectPending) {
                            reconnectPending = false;
                            connectVpn();
                        }
                        break;
                    // The text for this state is set by dispatchServerListState, so nothing is
                    // written here.
                    case "RefreshServerList":
                        break;
                }
            }
        });
    }

    /**
     * Each list state also sets a connect status. Loading or failure sets RefreshServerList so
     * the connect button refetches; success resets to InitConnect. A connection that the service
     * reports up or under way keeps its status instead.
     */
    private void dispatchServerListState(final String state){
        // Written on the calling thread; the runnable writes the same value again on the UI
        // thread.
        this.serverListState = state;

        // update UI
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(state){
                    case "GetingServerList":
                        serverListState = "GetingServerList";
                        serverNameText.setText("Getting server list !");
                        connectText.setText("Wait a moment !");
                        // This code is already on the UI thread, so the runOnUiThread inside
                        // dispatchConnectStatus runs at once instead of being posted.
                        dispatchConnectStatus(activeStatusOr("RefreshServerList"));
                        break;
                    case "GetServerListSuccess":
                        serverListState = "GetServerListSuccess";
                        // The saved choice id is resolved to its ServerItem now that the list is
                        // loaded.
                        selectedServer = serverManager.getServerById(serverManager.getUserChoice());
                        serverNameText.setText(selectedServer.getServerName());
                        dispatchConnectStatus(activeStatusOr("InitConnect"));
                        break;
                    case "GetServerListFailed":
                        Amplitude.getInstance().logEvent("EVENT_GET_SERVER_LIST_FAILED");
                        serverListState = "GetServerListFailed";
                        serverNameText.setText("Get server list failed !");
                        connectText.setText("Click to retry!");
                        dispatchConnectStatus(activeStatusOr("RefreshServerList"));
                        break;
                }
            }
        });
    }

    /**
     * The service's status while its connection is up or under way, else the given status.
     */
    private String activeStatusOr(String status) {
        try {
            // While unbound, or if the remote call throws, the fallback is returned. Example: if
            // the service reports Connected and the fallback is InitConnect, Connected is kept, so
            // a list refresh does not make a live connection look idle.
            if (this.vpnService != null) {
                String serviceStatus = this.vpnService.getStatus();
                if (serviceStatus.equals("Connected") || serviceStatus.equals("Connecting") || serviceStatus.equals("Disconnecting")) {
                    return serviceStatus;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return status;
    }

    // callback from the vpn service
    private class VpnCallback extends CenterVpnCallback.CenterVpnCallbackStub {
        @Override
        public void onMessage(String msg) {
            dispatchConnectStatus(msg);
        }

        @Override
        public void onStateChanged(int result) {
            Amplitude.getInstance().logEvent("ERROR_CODE_" + result);
        }

        @Override
        public void onDisconnected() {
        }
    }

    // connect & disconnect
    private void connectVpn() {
        // prepare returns an intent while the user still has to grant VPN permission and null once
        // it is granted. In the null case onActivityResult is called directly with RESULT_OK, so
        // both paths reach the same connect code.
        Intent intent = VpnService.prepare(MainActivity.this);
        if (intent != null) {
            MainActivity.this.startActivityForResult(intent, 0);
        } else {
            MainActivity.this.onActivityResult(0, RESULT_OK, null);
        }
    }

    private void disconnectVpn() {
        try {
            // The status changes that follow arrive through VpnCallback, not as a return value.
            this.vpnService.disconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // menu functions
    private void rateApp() {
        // Aims the market link at one store app by package; openMarket drops that limit if the
        // store argument is empty.
        this.openMarket(this.getPackageName(), "com.android.vending");
    }

    private void shareApp() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Builds a plain text share carrying this package's store link, and the chooser lets the
        // user pick the target app.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "I found a free VPN app CircleVPN, very fast and easy to use. Get it now from https://play.google.com/store/apps/details?id=" + this.getPackageName());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    private void openAbout(){
        Intent about = new Intent(MainActivity.this,AboutActivity.class);
        this.startActivity(about);
    }

    public void openMarket(String packageName, String storePackage) {
        try {
            // A null or empty package name gives no link, so nothing opens.
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            Uri link = Uri.parse("market://details?id=" + packageName);
            Intent it = new Intent("android.intent.action.VIEW", link);
            if (!TextUtils.isEmpty(storePackage)) {
                it.setPackage(storePackage);
            }
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // admob
    public void initAds() {
        // center is medium rect
        this.centerAdLayout = this.findViewById(R.id.facebook_center_ad);

        // bottom is banner
        this.bottomAdLayout = this.findViewById(R.id.facebook_bottom_ad);

        // The ads SDK is initialized before either AdView is built.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");



        // One request object is built and used for both ad loads.
        AdRequest request = new AdRequest.Builder().build();

        // center is medium rect
        this.centerAdView = new AdView(this);
        // Each view gets its size and unit id and is added to its layout before its ad is loaded.
        this.centerAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        this.centerAdView.setAdUnitId("YOUR_CENTER_AD_UNIT_ID");
        this.centerAdLayout.addView(this.centerAdView);
        this.centerAdView.loadAd(request);

        // bottom is banner
        this.bottomAdView = new AdView(this);
        this.bottomAdView.setAdSize(AdSize.SMART_BANNER);
        this.bottomAdView.setAdUnitId("YOUR_BOTTOM_AD_UNIT_ID");
        this.bottomAdLayout.addView(this.bottomAdView);
        this.bottomAdView.loadAd(request);
    }

    // life cycle
    @Override
    protected void onDestroy() {
        // ad
        if (this.centerAdView != null) {
            // Ad views are destroyed before super.onDestroy. The observer removal and unbind that
            // follow stop list notifications reaching this activity and release the binding.
            this.centerAdView.destroy();
        }

        if (this.bottomAdView != null) {
            this.bottomAdView.destroy();
        }

        super.onDestroy();

        this.serverManager.deleteObserver(this);
        this.unbindService(serviceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // connect request success
        if (resultCode == RESULT_OK) {
            try {
                // server id 0: connect through the server at index 1 of the list
                if (selectedServer.getId() == 0) {
                    ServerItem primaryServer = serverManager.getServerList().get(1);
                    IpAddress randomServerIp = primaryServer.getRandomServerIp();
                    // The service receives one host and port picked at random from the server's
                    // endpoints, and the resulting statuses come back through VpnCallback.
                    vpnService.connect(randomServerIp.getIp(), randomServerIp.getPort());
                } else {
                    IpAddress randomServerIp = selectedServer.getRandomServerIp();
                    vpnService.connect(randomServerIp.getIp(), randomServerIp.getPort());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // user change server
        if(resultCode == 1000){
            // The picker sets this result code together with the id extra; 0 is used if the extra
            // is missing.
            int selectedServerId = data.getIntExtra("server_id", 0);
            // Saved so that later list refreshes resolve the same choice through getUserChoice.
            serverManager.saveUserChoice(selectedServerId);
            // bind current server
            selectedServer = serverManager.getServerById(selectedServerId);

            // When connected, the app disconnects and lets the following Disconnected status
            // reconnect through reconnectPending. Idle states connect right away. While Connecting
            // or Disconnecting only the choice is stored, and it is used on the next connect.
            if (connectStatus.equals("Connected")) {
                reconnectPending = true;
                disconnectVpn();
            } else if (connectStatus.equals("InitConnect") || connectStatus.equals("Disconnected") || connectStatus.equals("Disconnected_Error")) {
                connectVpn();
            }

            serverNameText.setText(selectedServer.getServerName());
        }
    }

    // Server list call back
    @Override
    public void update(Observable observable, Object data) {
        // Notifications are strings: success, failed and getting map to list states, while
        // silent_success only re-reads the saved choice.
        if (observable.equals(this.serverManager)) {
            if (data.equals("success")) {
                this.dispatchServerListState("GetServerListSuccess");
            }
            if (data.equals("failed")) {
                this.dispatchServerListState("GetServerListFailed");
            }
            if (data.equals("getting")) {
                this.dispatchServerListState("GetingServerList");
            }
            if (data.equals("silent_success")) {
                // A silent refresh skips the loading and success UI. The selected server is
                // resolved again from the new list, but its name is redrawn only when the choice
                // is 0.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("REFRESH", "silent_success");

                        int userChoice = serverManager.getUserChoice();
                        selectedServer = serverManager.getServerById(userChoice);

                        if (userChoice == 0) {
                            serverNameText.setText(selectedServer.getServerName());
                        }
                    }
                });
            }
        }
    }
}
