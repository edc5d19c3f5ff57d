/*
 * Handles the server's reply to uploading a note's text. A valid-JSON 2xx reply whose "result"
 * maps to SUCCESS marks the note synced and saves it locally. Other result codes send the reply's
 * errMsg through SlackTools and log it. Transport failures and non-2xx replies go to CallbackUtil,
 * and invalid JSON simply ends the call with nothing saved.
 */
package com.belmerix.gp920beta.networks.callbacks;

import android.content.Context;
import android.util.Log;

import com.belmerix.gp920beta.database.dao.NoteDAO;
import com.belmerix.gp920beta.models.NoteEntity;
import com.belmerix.gp920beta.networks.CallbackUtil;
import com.belmerix.gp920beta.utilities.CheckJsonFormat;
import com.belmerix.utils.ResultStatus;
import com.belmerix.utils.SlackTools;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UploadNoteTextCallback implements Callback {

    private String TAG = "UploadNoteTextCallback";

    private Context context;
    private NoteDAO noteDAO;
    /**
     * May be null; in that case even a SUCCESS result takes the error branch instead of saving.
     */
    private NoteEntity noteEntity;
    private JsonParser parser = new JsonParser();

    public UploadNoteTextCallback(Context context, NoteEntity noteEntity) {
        this.context = context;
        this.noteEntity = noteEntity;
        this.noteDAO = new NoteDAO(context);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        CallbackUtil.baseOnFailure(context, call, e, this);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        CallbackUtil.removeFailCount(call);
        if (response.isSuccessful()) {
            // Peeks up to 1 MiB without consuming the body, leaving it readable for
            // CheckJsonFormat.
            String resBody = response.peekBody(1048576L).string();
            boolean isValidJson = CheckJsonFormat.isJsonValid(call, response, TAG);
            Log.d(TAG, "isValidJson: " + isValidJson);
            if (!isValidJson) {
                return;
            }
            JsonObject jsonObject = parser.parse(resBody).getAsJsonObject();

            int result = jsonObject.get("result").getAsInt();
            if (ResultStatus.valueOf(result) == ResultStatus.SUCCESS && noteEntity != null) {
                // The flag is set before saving, so the stored row records that this note's text
                // reached the server.
                noteEntity.setIs_synced(1);
                noteDAO.saveNote(noteEntity);
            } else {
                // Any non-SUCCESS result is read as carrying an errMsg field, which is forwarded
                // with the request and raw body.
                String errMsg = jsonObject.get("errMsg").getAsString();
                SlackTools.getInstance()
                        .sendAppMessageFromSlack(TAG, call.request(), response, resBody, errMsg);

                Log.d(TAG, "UploadNoteTextCallback result 0, errMsg: " + errMsg);
            }
        } else {
            CallbackUtil.responseFail(response, this, context);
        }
    }

}
