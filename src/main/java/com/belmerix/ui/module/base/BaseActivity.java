package com.belmerix.ui.module.base;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.gp920beta.database.ConfigurationService;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.utilities.NetworkUtil;

/**
 * A screen with the server, the database and the settings at hand; subclasses call initParam and
 * initView from onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected NetworkController networkController = NetworkController.getInstance();
    protected IDatabaseManager databaseManager = GP920Application.getDatabaseManager();
    protected ConfigurationService configurationService =
            GP920Application.getSqLiteDatabaseManager().provideConfigurationService();

    public abstract void initParam();

    public abstract void initView();

    /**
     * True when a network is connected; otherwise a toast asks the user to check the connection.
     */
    public boolean checkHaveNetworkToShowToast() {
        boolean connected = NetworkUtil.getConnectivityEnable(this);
        if (!connected) {
            Toast.makeText(this, R.string.please_check_connection, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
