package com.belmerix.gp920beta.authorization.tasks;

import android.content.Context;

import com.belmerix.gp920beta.database.dao.MeterDAO;
import com.belmerix.gp920beta.models.MeterInfo;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.utilities.Profile;
import com.belmerix.utils.CountryConfig;

import java.util.List;

/**
 * Compares the meters stored here with the ones the server holds for the account: a meter only
 * stored here is uploaded, a meter only on the server is stored here.
 */
public class MeterCompareTask extends Thread {

    private static final String TAG = MeterCompareTask.class.getSimpleName();
    private final Context context;

    public MeterCompareTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        MeterDAO meterDAO = new MeterDAO(context);
        List<String> local = meterDAO.getAllMeterSerial();
        NetworkController networkController = NetworkController.getInstance();
        networkController.meterList(server -> {
            int dialCode = CountryConfig.getInstance().getDialCode();
            for (String serial : local) {
                if (!server.contains(serial)) {
                    networkController.meterUpload(serial, 1, dialCode);
                }
            }
            int uid = Profile.getInstance(context).getUid().intValue();
            for (String serial : server) {
                if (!local.contains(serial)) {
                    meterDAO.saveMeterInfoByCallback(new MeterInfo(serial, uid), TAG, () -> {
                    });
                }
            }
        });
    }
}
