/*
 * On creation, shows a placeholder text view and installs a fresh Adapter as pmAdapter. It then
 * queues an immediate-priority Connection to base_server's api/init, passing GCOActivity under
 * new_intent in the request data.
 */
package com.brimevio.valor;

import android.os.Bundle;
import android.widget.TextView;

import java.util.HashMap;

public class ApiInitActivity extends PMActivity {
    Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        TextView view = new TextView(this);
        view.setText("This Is the Starter Class");
        setContentView(view);

        mAdapter = new Adapter(this);
        pmAdapter = mAdapter;

        HashMap<String, Object> mRequestData = new HashMap<String, Object>();
        mRequestData.put("new_intent", GCOActivity.class);

        Connection mConnection = new Connection(mAdapter,
                "base_server", "api/init", mRequestData);

        ConnectionManager
                .getConnectionManager()
                .addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, mConnection);
    }

}
