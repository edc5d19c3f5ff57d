package com.belmerix.ui.module.base;

import androidx.fragment.app.Fragment;

import com.belmerix.GP920Application;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.gp920beta.networks.NetworkController;

/**
 * A fragment with the server and the database at hand; subclasses call initParam and initView once
 * their view exists.
 */
public abstract class BaseFragment extends Fragment {

    protected NetworkController networkController = NetworkController.getInstance();
    protected IDatabaseManager databaseManager = GP920Application.getDatabaseManager();

    public NetworkController getNetworkController() {
        return networkController;
    }

    public abstract void initParam();

    public abstract void initView();
}
