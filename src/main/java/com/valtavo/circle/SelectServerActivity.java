/*
 * Shows the shared server list for picking and returns the chosen server's id to the caller with
 * result code 1000. The adapter is built on the list returned by ServerListManager. Tapping the
 * refresh icon registers this activity as an observer and asks the manager to fetch again; each
 * notification then clears and refills the adapter's list on the UI thread. The observer is
 * removed in onDestroy.
 */
package com.valtavo.circle;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.statusbar.tint.StatusBarTint;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SelectServerActivity extends AppCompatActivity implements Observer {
    ListView serverList;
    ServerAdapter adapter;
    /**
     * The list object handed to the adapter; update refills this same object, so the adapter sees
     * the change after notifyDataSetChanged.
     */
    List<ServerItem> servers;
    ServerListManager serverManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_select_server);

        // Get server manager
        this.serverManager = ServerListManager.getInstance(getApplicationContext());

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

        TextView title = customActionBar.findViewById(R.id.actionbar_title);
        title.setText("Select Server");

        Button back_button = customActionBar.findViewById(R.id.actionbar_left_icon);
        back_button.setBackground(this.getResources().getDrawable(R.drawable.ic_actionbar_back));
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button refresh_button = customActionBar.findViewById(R.id.actionbar_right_icon);
        refresh_button.setVisibility(View.VISIBLE);
        refresh_button.setBackground(this.getResources().getDrawable(R.drawable.ic_refresh));
        refresh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The observer is added only when refresh is tapped. Observable ignores repeated
                // adds of the same observer, so several taps still give one update per
                // notification.
                serverManager.addObserver(SelectServerActivity.this);
                serverManager.fetchServerList();
            }
        });

        // list view
        this.servers = this.serverManager.getServerList();
        this.adapter = new ServerAdapter(this, R.layout.select_server_item, this.servers);
        this.serverList = this.findViewById(R.id.select_server_list);
        this.serverList.setAdapter(this.adapter);
        this.serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Intent returnIntent = new Intent();
                List<ServerItem> serverList = ServerListManager.getInstance(getApplicationContext()).getServerList();
                // The tapped position indexes the manager's current list, and the id found there
                // is what MainActivity receives in the server_id extra.
                int serverId = serverList.get(position).getId();
                returnIntent.putExtra("server_id", serverId);
                // Result code 1000 is the value MainActivity.onActivityResult checks to treat this
                // result as a server change.
                SelectServerActivity.this.setResult(1000, returnIntent);
                SelectServerActivity.this.finish();
            }

        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observers may be notified off the UI thread, so the adapter's list, views and toasts are
        // touched only inside this posted runnable.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                servers.clear();
                servers.addAll(serverManager.getServerList());
                // notifyDataSetChanged makes the adapter rebind its rows, and invalidateViews
                // forces the visible rows to redraw.
                adapter.notifyDataSetChanged();
                serverList.invalidateViews();
                Toast.makeText(getApplicationContext(), "Done", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing an observer that was never added has no effect, so this is harmless if refresh
        // was never tapped.
        this.serverManager.deleteObserver(this);
    }
}
