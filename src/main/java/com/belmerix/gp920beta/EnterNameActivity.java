/*
 * Collects a display name and an optional avatar picture during onboarding, then starts
 * TellUsAboutYouActivity with them plus the account, dial code, national number and verify code
 * read from the launching intent. onCreate wires the views and may prefill the name from stored
 * QR-code login configuration. The text watcher keeps the register button enabled only while the
 * trimmed name is non-empty. A global layout listener watches for the keyboard on small screens
 * and swaps between compact and default margins, keeping the last state in keyboardShown. Back
 * returns to LoginOrRegisterActivity with the same extras.
 */
package com.belmerix.gp920beta;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.bionimeutils.AppUtils;
import com.belmerix.gp920beta.database.ConfigurationService;
import com.belmerix.gp920beta.utilities.AvatarImageView;
import com.belmerix.gp920beta.utilities.ImageUtility;
import com.belmerix.ui.module.tell_us_about_you.TellUsAboutYouActivity;
import com.belmerix.ui.module.tell_us_about_you.model.IntentTellUsAboutYouData;
import com.belmerix.utils.InformationSecurityUtils;
import com.belmerix.utils.InputHelper;
import com.belmerix.utils.crashAnalytics.CrashlyticsPackage;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;

import java.util.List;

public class EnterNameActivity extends AppCompatActivity implements  View.OnClickListener, TextWatcher, ViewTreeObserver.OnGlobalLayoutListener{
    /**
     * Request code passed to GalleryActivity and matched again in onActivityResult.
     */
    private static final int addImageFromGallery = 9002;
    private final String TAG = EnterNameActivity.class.getSimpleName();

    private ConstraintLayout constraintRootView;
    private Button btnRegister;
    private TextView textDescription;
    private EditText editYourName;
    private AvatarImageView avatarImgPhoto;
    private ImageView imgCamera;
    private Uri selectedImageUri;
    /**
     * Starts as null, and Boolean.valueOf(x).equals(null) is false, so the first onGlobalLayout
     * always applies one of the two margin sets.
     */
    private Boolean keyboardShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_name);
        initParam();
        initView();

        InformationSecurityUtils.INSTANCE.setWindowManagerFlagSecure(this);
        // Must run after initView, because it writes into editYourName and btnRegister.
        checkPatientData();
    }

    private void initParam(){
        CrashlyticsPackage.INSTANCE.setCurrentScreen(this, "OOBE_3_new_1");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initView(){
        constraintRootView = findViewById(R.id.constraintEnterNameRootView);
        btnRegister = findViewById(R.id.btnEnterNameRegister);
        editYourName = findViewById(R.id.editEnterNameYourName);
        textDescription = findViewById(R.id.textEnterNameDescription);
        avatarImgPhoto = findViewById(R.id.avatarImgEnterNamePhoto);
        imgCamera = findViewById(R.id.imgEnterNameCamera);
        editYourName.addTextChangedListener(this);
        // Disabled until a name is present; setText in checkPatientData also fires onTextChanged,
        // which sets the button again.
        btnRegister.setEnabled(false);
        btnRegister.setOnClickListener(this);
        imgCamera.setOnClickListener(this);
        // Removed again in onClick before the activity finishes.
        constraintRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        InputFilter[] FilterArray = new InputFilter[1];
        // setFilters replaces the field's whole filter array, so this 45-character cap is its only
        // filter.
        FilterArray[0] = new InputFilter.LengthFilter(45);
        editYourName.setFilters(FilterArray);

        avatarImgPhoto.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_initial_avatar));
    }


    private void checkPatientData(){
        ConfigurationService configurationService = GP920Application.getSqLiteDatabaseManager().provideConfigurationService();
        // A missing key yields the default "0", so a prefill happens only when the stored value is
        // exactly "1".
        if(configurationService.getConfig("qrCodeLogin",
                "isQRCodeLoginHaveValue" , "0").equals("1")){
            String qrCodeLoginName = configurationService.getConfig("qrCodeLogin", "qrCodeLoginName" ,"");
            // An empty stored name leaves the field blank and the button disabled.
            if(InputHelper.isNotEmpty(qrCodeLoginName)){
                editYourName.setText(qrCodeLoginName);
                btnRegister.setEnabled(true);
                btnRegister.setBackground(ContextCompat.getDrawable(this , R.drawable.selector_enterprise_blue_darkblue));
            }
        }
    }

    private void setViewPositionFitVirtualKeyboard(){
        // If screen is less than 5.0 inches, then hide textDescription
        textDescription.setVisibility(View.INVISIBLE);
        // change editText margin
        ConstraintLayout.LayoutParams editParam = (ConstraintLayout.LayoutParams)editYourName.getLayoutParams();
        // Compact set: 4dp top margins and a 5dp bottom margin under the button, against 10dp and
        // 16dp in setViewPositionInit.
        editParam.setMargins((int)dpToPx(30),(int)dpToPx(4),(int)dpToPx(30),0);
        editYourName.setLayoutParams(editParam);

        // change textDescription margin
        ConstraintLayout.LayoutParams textParam = (ConstraintLayout.LayoutParams)textDescription.getLayoutParams();
        textParam.setMargins((int)dpToPx(30),(int)dpToPx(4),(int)dpToPx(30),0);
        textDescription.setLayoutParams(textParam);

        ConstraintLayout.LayoutParams buttonParam = (ConstraintLayout.LayoutParams)btnRegister.getLayoutParams();
        buttonParam.setMargins(0,0,0,(int)dpToPx(5));
        btnRegister.setLayoutParams(buttonParam);
    }

    private void setViewPositionInit(){
        textDescription.setVisibility(View.VISIBLE);
        // change editText margin
        ConstraintLayout.LayoutParams editParam = (ConstraintLayout.LayoutParams)editYourName.getLayoutParams();
        editParam.setMargins((int)dpToPx(30),(int)dpToPx(10),(int)dpToPx(30),0);
        editYourName.setLayoutParams(editParam);

        // change textDescription margin
        ConstraintLayout.LayoutParams textParam = (ConstraintLayout.LayoutParams)textDescription.getLayoutParams();
        textParam.setMargins((int)dpToPx(30),(int)dpToPx(10),(int)dpToPx(30),0);
        textDescription.setLayoutParams(textParam);
        ConstraintLayout.LayoutParams buttonParam = (ConstraintLayout.LayoutParams)btnRegister.getLayoutParams();
        buttonParam.setMargins(0,0,0,(int)dpToPx(16));
        btnRegister.setLayoutParams(buttonParam);
    }

    private float dpToPx(float valueInDp){
        return AppUtils.dp2pxOnKeyBoard(this ,valueInDp);
    }

    /**
     * Diagonal in inches from pixel size over densityDpi; e.g. 1080x1920 px at 480 dpi gives 2.25
     * and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59, which is under 5.
     */
    private double getScreenSizeInches(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth=dm.widthPixels;
        int screenHeight=dm.heightPixels;
        double wi=(double)screenWidth/(double)dm.densityDpi;
        double hi=(double)screenHeight/(double)dm.densityDpi;
        double x = Math.pow(wi,2);
        double y=Math.pow(hi,2);
        return Math.sqrt(x+y);
    }

    @Override
    public void onBackPressed() {
        // Passes the received extras back (0 or null when absent) with newUser set to true. The
        // clear-task flags make LoginOrRegisterActivity the only activity left in the new task.
        Intent intent = new Intent();
        intent.setClass(this, LoginOrRegisterActivity.class);
        intent.putExtra("dialCode", getIntent().getIntExtra("dialCode",0));
        intent.putExtra("nationalNumber", getIntent().getLongExtra("nationalNumber",0));
        intent.putExtra("account", getIntent().getStringExtra("account"));
        intent.putExtra("verifyCode", getIntent().getStringExtra("verifyCode"));
        intent.putExtra("newUser", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // disable input and the register button once registration goes on
    private void setViewEnabled(){
        editYourName.setEnabled(false);
        btnRegister.setEnabled(false);
        imgCamera.setEnabled(false);
        btnRegister.setBackground(ContextCompat.getDrawable(this, R.drawable.corners_bg_enterprise_lightgray));
    }

    private void doPictureSelect() {
        GalleryActivity.openActivity(this , addImageFromGallery , new GalleryConfig.Build()
                .singleEntity(true).pickerMode(0).build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result for the gallery request that carries an intent is handled; only the first
        // path in the "PHOTOS" list is used.
        if (requestCode == addImageFromGallery && intent != null) {
            List<String> list = (List<String>) intent.getSerializableExtra("PHOTOS");
            String imagePath = list.get(0);
            selectedImageUri = Uri.parse("file://" + imagePath);
            ImageUtility imageUtility = new ImageUtility(getApplicationContext());
            try {
                Bitmap bitmap = imageUtility.scaleImage(selectedImageUri);
                // show the image in the avatar
                avatarImgPhoto.setScale(1f);
                avatarImgPhoto.setRadiusScale(0f);
                avatarImgPhoto.setColor(ContextCompat.getColor(EnterNameActivity.this, R.color.enterprise_whitesmoke));
                avatarImgPhoto.setImageBitmap(bitmap);
            } catch (Exception e) {
                // On a scaling failure the default avatar is shown again, and no picture is sent on.
                selectedImageUri = null;
                avatarImgPhoto.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_initial_avatar));
                Log.d(TAG, "image scale error-> " + e.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnEnterNameRegister:
                // Disabling the inputs first stops a second tap from starting registration again
                // before finish takes effect.
                setViewEnabled();
                constraintRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The name is sent trimmed, and an empty string stands in when no picture was
                // chosen or scaling failed.
                TellUsAboutYouActivity.intentFromEnterNameActivity(this , new IntentTellUsAboutYouData(
                        getIntent().getStringExtra("account"),
                        editYourName.getText().toString().trim(),
                        getIntent().getIntExtra("dialCode",0),
                        getIntent().getLongExtra("nationalNumber",0),
                        getIntent().getStringExtra("verifyCode"),
                        selectedImageUri != null ? selectedImageUri.toString() : "",
                        ""));
                finish();
                break;
            case R.id.imgEnterNameCamera:
                // Last case, so the missing break causes no fall-through.
                CrashlyticsPackage.INSTANCE.logEvent(this, "OOBE_3_choose_picture", null);
                doPictureSelect();

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Logged on every text change, including the one caused by the prefill in
        // checkPatientData.
        CrashlyticsPackage.INSTANCE.logEvent(this, "OOBE_3_keyin_name", null);
        // The trimmed check rejects names made only of spaces: "   " has length 3 but trims to
        // empty, so the button stays disabled.
        if(s.length()>0 && !TextUtils.isEmpty(editYourName.getText().toString().trim())){
            btnRegister.setEnabled(true);
            btnRegister.setBackground(ContextCompat.getDrawable(this ,R.drawable.selector_enterprise_blue_darkblue));
        }else{
            btnRegister.setEnabled(false);
            btnRegister.setBackground(ContextCompat.getDrawable(this , R.drawable.corners_bg_enterprise_lightgray));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onGlobalLayout() {
        // if real Screen height and visible display size not equals
        // (Screen size < 5.0 inches) -> when keyboard pop -> the height will have changing.
        int heightDiff = constraintRootView.getRootView().getHeight() - constraintRootView.getHeight();
        // If dpToPx(200) gives 600 px, an 800 px difference on a 4.6-inch screen counts as the
        // keyboard being shown; on screens of 5 inches or more this is always false, so only the
        // default margins are ever applied.
        boolean keyboardPop = heightDiff > dpToPx(200) && getScreenSizeInches() < 5.0;
        // placing the views lays them out again, which calls this again: place them only on a change
        if (Boolean.valueOf(keyboardPop).equals(keyboardShown)) return;
        keyboardShown = keyboardPop;
        if(keyboardPop){
            // keyboard pop
            setViewPositionFitVirtualKeyboard();
        }else{
            // keyboard close
            setViewPositionInit();
        }
    }
}
