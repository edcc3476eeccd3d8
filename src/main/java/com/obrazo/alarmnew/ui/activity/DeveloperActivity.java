package com.obrazo.alarmnew.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrazo.alarmnew.core.AppComponents;

import app.fragment.DeveloperFragment;

import se.sensec.personlarm.R;

/**
 * Hosts the developer screen. Reached from the login screen (no logout needed after a server
 * change) or while logged in (the fragment logs out after a server change).
 */
public class DeveloperActivity extends BaseAppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, DeveloperActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);

        if (getSupportFragmentManager().findFragmentByTag("DEVELOPER_FRAGMENT_TAG") == null) {
            boolean needLogout = AppComponents.getInstance().getLoginPresenter().isLoggedIn();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, DeveloperFragment.newInstance(needLogout), "DEVELOPER_FRAGMENT_TAG")
                    .commit();
        }
    }
}
