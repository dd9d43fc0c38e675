/*
 * Runs a settings screen that restores in-app purchases, asks whether the user likes the app, and
 * then opens either a store rating page or a feedback form; it also links to other apps in the
 * store. onCreate scales most widgets from a 768-pixel-tall design stage to the real screen
 * height, wires the click handlers and posts a delayed slide-in animation. A restore starts in
 * restorePurchases with an operation code. The result comes back through onInAppsResponse, which
 * marks packs bought in the database and in AppSettings.packsByInApp and then shows an AlertBox.
 * Feedback is validated in sendFeedback and passed, with device details, to FeedbackSendTask;
 * postJson is a static helper for JSON POST requests.
 */
package com.belberex.bebops;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrodor.inapps.IabHelper;
import com.zenrodor.inapps.InAppsAmazonV2;
import com.zenrodor.inapps.InAppsAndroidV2;
import com.zenrodor.inapps.InAppsClientInterface;
import com.zenrodor.inapps.InAppsInterface;
import com.zenrodor.inapps.InAppsOperation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minidev.json.JSONValue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements InAppsClientInterface so the billing helper can send restore results back through
 * onInAppsResponse.
 */
public class Settings extends Activity
  implements InAppsClientInterface
{
  FrameLayout allLayout;
  private FrameLayout allBoxLayout;
  private FrameLayout feedbackPanel;
  EditText nameField;
  private EditText emailField;
  private EditText messageField;
  FrameLayout feedbackMsgPanel;
  ImageView feedbackImage;
  TextView feedbackText;
  private TextView nameLabel;
  private TextView emailLabel;
  private TextView messageLabel;
  /**
   * Decides whether tapping the message panel also closes the feedback form.
   */
  boolean feedbackVisible;
  private ProgressBar restoreProgress;
  /**
   * Store-specific billing helper, chosen in onCreate from AppSettings.isKindle and released in
   * onDestroy.
   */
  private InAppsInterface inAppsHelper;
  /**
   * Stays null until a restore runs after a successful setup; onActivityResult forwards results to
   * it only once it is set.
   */
  private IabHelper iabHelper;
  /**
   * Search order of country codes for openLocalizedBedtime; populateLocalePackages fills it at the
   * end of onCreate.
   */
  private ArrayList<String> localeCodes = new ArrayList<String>();
  /**
   * Maps each code in localeCodes to a package name; two codes can share one package.
   */
  private HashMap<String, String> localePackages = new HashMap<String, String>();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(AppSettings.getIDLayout("settings"));

    if (AppSettings.isKindle) {
      this.inAppsHelper = new InAppsAmazonV2(this);
    } else {
      this.inAppsHelper = new InAppsAndroidV2(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
    }

    // Sizes the curtains image to cover the screen while keeping its aspect ratio. With
    // inJustDecodeBounds set, decodeResource only writes the bitmap's width and height into opt
    // and loads no pixels.
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(AppSettings.getID("curtains")).getLayoutParams();
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), AppSettings.getIDDrawable("settings_curtains"), opt);

    // The image is first fitted to the screen height. If that leaves it narrower than the screen,
    // it is fitted to the width instead. For example, a 2048x1536 image on a 1280x800 screen gives
    // width 2048*800/1536 = 1066, which is under 1280. It then becomes 1280 wide and
    // 1536*1280/2048 = 960 high. Multiplying before dividing keeps integer precision.
    lp.width = (opt.outWidth * AppSettings.screenHeight / opt.outHeight);
    lp.height = AppSettings.screenHeight;
    if (lp.width < AppSettings.screenWidth) {
      lp.width = AppSettings.screenWidth;
      lp.height = (opt.outHeight * AppSettings.screenWidth / opt.outWidth);
    }

    // Design coordinates assume a stage 768 pixels tall, and the positions and sizes below are
    // multiplied by this ratio. On a screen 1536 pixels tall it is 2.0, so txtPurchases sits at y
    // = 210.
    float stageScale = AppSettings.screenHeight / 768.0F;

    this.emailField = ((EditText)findViewById(AppSettings.getID("txtEmail")));
    this.messageField = ((EditText)findViewById(AppSettings.getID("txtMsg")));
    this.nameField = ((EditText)findViewById(AppSettings.getID("txtName")));
    this.allLayout = ((FrameLayout)findViewById(AppSettings.getID("all")));
    this.allBoxLayout = ((FrameLayout)findViewById(AppSettings.getID("allBox")));
    this.feedbackPanel = ((FrameLayout)findViewById(AppSettings.getID("feedbackPanel")));
    this.feedbackMsgPanel = ((FrameLayout)findViewById(AppSettings.getID("feedback_msg_panel")));
    FrameLayout feedbackMsg = (FrameLayout)findViewById(AppSettings.getID("feedback_msg"));
    this.feedbackImage = ((ImageView)findViewById(AppSettings.getID("feedback_img")));
    this.feedbackText = ((TextView)findViewById(AppSettings.getID("feedback_txt")));
    // Text in sp follows the user's font-size setting and is then scaled by sizeRatio.
    this.feedbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F * AppSettings.sizeRatio);
    this.feedbackText.setTypeface(AppSettings.font);
    this.restoreProgress = ((ProgressBar)findViewById(AppSettings.getID("progressRestore")));

    this.emailField.setTypeface(AppSettings.font);
    this.messageField.setTypeface(AppSettings.font);
    this.nameField.setTypeface(AppSettings.font);

    TextView txtPurchases = (TextView)findViewById(AppSettings.getID("txtPurchases"));
    txtPurchases.setTypeface(AppSettings.font);
    txtPurchases.setY(105.0F * stageScale);
    txtPurchases.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F * AppSettings.sizeRatio);

    TextView txtLike = (TextView)findViewById(AppSettings.getID("txtLike"));
    txtLike.setTypeface(AppSettings.font);
    txtLike.setY(205.0F * stageScale);
    txtLike.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F * AppSettings.sizeRatio);

    TextView txtOther = (TextView)findViewById(AppSettings.getID("txtOther"));
    txtOther.setTypeface(AppSettings.font);
    txtOther.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F * AppSettings.sizeRatio);

    TextView txtNo = (TextView)findViewById(AppSettings.getID("txtNo"));
    txtNo.setTypeface(AppSettings.font);
    txtNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F * AppSettings.sizeRatio);

    TextView txtFeed = (TextView)findViewById(AppSettings.getID("txtFeed"));
    txtFeed.setTypeface(AppSettings.font);
    txtFeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F * AppSettings.sizeRatio);

    TextView txtYes = (TextView)findViewById(AppSettings.getID("txtYes"));
    txtYes.setTypeface(AppSettings.font);
    txtYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F * AppSettings.sizeRatio);

    TextView txtRate = (TextView)findViewById(AppSettings.getID("txtRate"));
    txtRate.setTypeface(AppSettings.font);
    txtRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F * AppSettings.sizeRatio);

    this.nameLabel = ((TextView)findViewById(AppSettings.getID("lblName")));
    this.nameLabel.setTypeface(AppSettings.font);
    this.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F * AppSettings.sizeRatio);

    this.emailLabel = ((TextView)findViewById(AppSettings.getID("lblEmail")));
    this.emailLabel.setTypeface(AppSettings.font);
    this.emailLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F * AppSettings.sizeRatio);

    this.messageLabel = ((TextView)findViewById(AppSettings.getID("lblMsg")));
    this.messageLabel.setTypeface(AppSettings.font);
    this.messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F * AppSettings.sizeRatio);

    // The main box keeps a 982:738 ratio at full screen height. For an 800-pixel screen the width
    // is 800*982/738, which is 1064 after integer division.
    FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams)this.allBoxLayout.getLayoutParams();
    rl.height = AppSettings.screenHeight;
    rl.width = (AppSettings.screenHeight * 982 / 738);
    this.allBoxLayout.setLayoutParams(rl);

    findViewById(AppSettings.getID("boxApps")).setY(610.0F * stageScale);

    FrameLayout.LayoutParams lpBoxApps = (FrameLayout.LayoutParams)findViewById(AppSettings.getID("boxApps")).getLayoutParams();
    lpBoxApps.height = (int)(180.0F * stageScale);
    findViewById(AppSettings.getID("boxApps")).setLayoutParams(lpBoxApps);

    // boxNo and boxYes sit at the same height, 470 design pixels, and each is 345 by 90. The tap
    // targets btNo and btYes below are 350 by 270 at y 250.
    findViewById(AppSettings.getID("boxNo")).setX(115.0F * stageScale);
    findViewById(AppSettings.getID("boxNo")).setY(470.0F * stageScale);

    findViewById(AppSettings.getID("boxYes")).setX(580.0F * stageScale);
    findViewById(AppSettings.getID("boxYes")).setY(470.0F * stageScale);

    FrameLayout.LayoutParams lpBoxNo = (FrameLayout.LayoutParams)findViewById(AppSettings.getID("boxNo")).getLayoutParams();
    lpBoxNo.width = (int)(345.0F * stageScale);
    lpBoxNo.height = (int)(90.0F * stageScale);
    findViewById(AppSettings.getID("boxNo")).setLayoutParams(lpBoxNo);

    FrameLayout.LayoutParams lpBoxYes = (FrameLayout.LayoutParams)findViewById(AppSettings.getID("boxYes")).getLayoutParams();
    lpBoxYes.width = (int)(345.0F * stageScale);
    lpBoxYes.height = (int)(90.0F * stageScale);
    findViewById(AppSettings.getID("boxYes")).setLayoutParams(lpBoxYes);

    View btRestore = findViewById(AppSettings.getID("btRestore"));
    FrameLayout.LayoutParams lpRestore = (FrameLayout.LayoutParams)btRestore.getLayoutParams();
    lpRestore.width = (int)(320.0F * stageScale);
    lpRestore.height = (int)(100.0F * stageScale);
    btRestore.setLayoutParams(lpRestore);
    btRestore.setY(40.0F * stageScale);
    btRestore.setX(330.0F * stageScale);

    // A restore tap goes to restorePurchases, which shows the mask and the spinner before the
    // request is made.
    btRestore.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.restorePurchases();
      }
    });
    View btNo = findViewById(AppSettings.getID("btNo"));
    FrameLayout.LayoutParams lpBtNo = (FrameLayout.LayoutParams)btNo.getLayoutParams();
    lpBtNo.width = (int)(350.0F * stageScale);
    lpBtNo.height = (int)(270.0F * stageScale);
    btNo.setLayoutParams(lpBtNo);
    btNo.setY(250.0F * stageScale);
    btNo.setX(90.0F * stageScale);

    // Answering no opens the feedback form instead of leaving the screen.
    btNo.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.showFeedbackPanel();
      }
    });
    View btYes = findViewById(AppSettings.getID("btYes"));
    FrameLayout.LayoutParams lpBtYes = (FrameLayout.LayoutParams)btYes.getLayoutParams();
    lpBtYes.width = (int)(350.0F * stageScale);
    lpBtYes.height = (int)(270.0F * stageScale);
    btYes.setLayoutParams(lpBtYes);
    btYes.setY(250.0F * stageScale);
    btYes.setX(525.0F * stageScale);

    // Answering yes sends the user to the store page through rateApp.
    btYes.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.rateApp();
      }
    });
    Button btCancel = (Button)findViewById(AppSettings.getID("btCancel"));
    btCancel.setTypeface(AppSettings.font);

    Button btSend = (Button)findViewById(AppSettings.getID("btSend"));
    btSend.setTypeface(AppSettings.font);

    FrameLayout.LayoutParams lpFeedbackPanel = (FrameLayout.LayoutParams)this.feedbackPanel.getLayoutParams();
    lpFeedbackPanel.width = (int)(854.0F * stageScale);
    lpFeedbackPanel.height = (int)(398.0F * stageScale);
    this.feedbackPanel.setLayoutParams(lpFeedbackPanel);

    FrameLayout.LayoutParams lpFeedbackMsg = (FrameLayout.LayoutParams)feedbackMsg.getLayoutParams();
    lpFeedbackMsg.width = (int)(484.0F * stageScale);
    lpFeedbackMsg.height = (int)(248.0F * stageScale);
    feedbackMsg.setLayoutParams(lpFeedbackMsg);

    // nameField and emailField share one params object, so any later change to lpInput resizes
    // both fields.
    LinearLayout.LayoutParams lpInput = (LinearLayout.LayoutParams)this.nameField.getLayoutParams();
    lpInput.width = (int)(590.0F * stageScale);
    lpInput.height = (int)(60.0F * stageScale);

    this.nameField.setLayoutParams(lpInput);

    this.emailField.setLayoutParams(lpInput);

    // The name and email labels also share one params object, 160 design pixels wide.
    LinearLayout.LayoutParams lpLbl = (LinearLayout.LayoutParams)findViewById(AppSettings.getID("lblName")).getLayoutParams();
    lpLbl.width = (int)(160.0F * stageScale);
    findViewById(AppSettings.getID("lblName")).setLayoutParams(lpLbl);

    findViewById(AppSettings.getID("lblEmail")).setLayoutParams(lpLbl);

    LinearLayout.LayoutParams lpInputMsg = (LinearLayout.LayoutParams)this.messageField.getLayoutParams();
    lpInputMsg.width = (int)(590.0F * stageScale);
    lpInputMsg.height = (int)(110.0F * stageScale);

    this.messageField.setLayoutParams(lpInputMsg);

    LinearLayout.LayoutParams lpLblMsg = (LinearLayout.LayoutParams)findViewById(AppSettings.getID("lblMsg")).getLayoutParams();
    lpLblMsg.width = (int)(160.0F * stageScale);
    findViewById(AppSettings.getID("lblMsg")).setLayoutParams(lpLblMsg);

    // Unlike the rest of onCreate, this block uses AppSettings.stageScale rather than the local
    // stageScale. The mask view gets the same params object, so it covers exactly the spinner's
    // square.
    FrameLayout.LayoutParams rlpProgress = (FrameLayout.LayoutParams)this.restoreProgress.getLayoutParams();
    rlpProgress.width = (int)(60.0F * AppSettings.stageScale);
    rlpProgress.height = (int)(60.0F * AppSettings.stageScale);
    rlpProgress.leftMargin = (int)(482.0F * AppSettings.stageScale);
    rlpProgress.topMargin = (int)(45.0F * AppSettings.stageScale);
    this.restoreProgress.setLayoutParams(rlpProgress);
    findViewById(AppSettings.getID("mask")).setLayoutParams(rlpProgress);

    // The 50 ms delayed post runs slideInPanel on the main thread after onCreate has returned, so
    // the animation starts on views that are already attached.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        Settings.this.slideInPanel();
      }
    }
    , 50L);

    // The four app buttons are squares of 100 design pixels and all share lpBtFiH.
    int btSize = (int)(100.0F * stageScale);

    ImageView btFiH = (ImageView)findViewById(AppSettings.getID("btFiH"));
    LinearLayout.LayoutParams lpBtFiH = (LinearLayout.LayoutParams)btFiH.getLayoutParams();
    lpBtFiH.width = btSize;
    lpBtFiH.height = btSize;
    btFiH.setLayoutParams(lpBtFiH);
    btFiH.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.openFaceInHoleStore();
      }
    });
    ImageView btBT = (ImageView)findViewById(AppSettings.getID("btBedtime"));
    btBT.setLayoutParams(lpBtFiH);
    btBT.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.openLocalizedBedtime();
      }
    });
    ImageView btChibi = (ImageView)findViewById(AppSettings.getID("btChibi"));
    btChibi.setLayoutParams(lpBtFiH);
    btChibi.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.openChibiStore();
      }
    });
    ImageView btFuntastic = (ImageView)findViewById(AppSettings.getID("btFuntastic"));
    btFuntastic.setLayoutParams(lpBtFiH);
    btFuntastic.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.openFuntasticStore();
      }
    });
    this.feedbackMsgPanel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        // Tapping the message dismisses it, and it also closes the form, but only while
        // feedbackVisible is set.
        Settings.this.feedbackMsgPanel.setVisibility(View.GONE);
        if (Settings.this.feedbackVisible)
          Settings.this.hideFeedbackPanel();
      }
    });
    // The form offset also uses AppSettings.stageScale, not the local value.
    findViewById(AppSettings.getID("form")).setY(60.0F * AppSettings.stageScale);

    // The close button ends this activity and returns to the screen that started it.
    findViewById(AppSettings.getID("btClose")).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.finish();
      }
    });
    // btCancel is looked up again here. Its params object is also given to btnSend, so both
    // buttons are 246 by 50 design pixels.
    Button btnCancel = (Button)findViewById(AppSettings.getID("btCancel"));
    LinearLayout.LayoutParams lpBtnCancel = (LinearLayout.LayoutParams)btnCancel.getLayoutParams();
    lpBtnCancel.width = (int)(246.0F * stageScale);
    lpBtnCancel.height = (int)(50.0F * stageScale);
    btnCancel.setLayoutParams(lpBtnCancel);

    btnCancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.hideFeedbackPanel();
      }
    });
    btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F * AppSettings.sizeRatio);

    Button btnSend = (Button)findViewById(AppSettings.getID("btSend"));
    btnSend.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        Settings.this.sendFeedback();
      }
    });
    btnSend.setLayoutParams(lpBtnCancel);
    btnSend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F * AppSettings.sizeRatio);

    // openLocalizedBedtime searches the lists filled here. Because this call is the last step of
    // onCreate, they are ready before any tap is handled.
    populateLocalePackages();
  }

  /**
   * Logs the tap, shows the mask and the spinner, and asks the helper to restore with operation
   * code 8848, the same code that onInAppsResponse switches on. The restore is requested only if
   * billing setup succeeded. iabHelper is captured first so onActivityResult can forward store
   * results during the flow.
   */
  final void restorePurchases() {
    AppSettings.sendAnalyticsEvent(this, "Settings", "UserAction", "RestoreTouched");
    findViewById(AppSettings.getID("mask")).setVisibility(View.VISIBLE);
    this.restoreProgress.setVisibility(View.VISIBLE);

    InAppsOperation operation = new InAppsOperation();
    operation.operation = 8848;

    if (this.inAppsHelper.isSetupSuccessful()) {
      this.iabHelper = this.inAppsHelper.getHelper();
      this.inAppsHelper.doInAppsRestore(operation, this);
    }
  }

  /**
   * Releases the billing helper; the null check covers an activity destroyed before the helper was
   * created.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (this.inAppsHelper != null)
      this.inAppsHelper.destroy();
  }

  /**
   * Only responses carrying the restore code are handled; any other code falls through the switch
   * with no effect. On success, each returned SKU is marked bought both in dbManager and in the
   * in-memory packsByInApp entry, which keeps the two in step.
   */
  @Override
  public void onInAppsResponse(InAppsOperation operation)
  {
    switch (operation.operation) {
    case 8848:
      if (operation.isOk) {
        for (String sku : operation.skus) {
          // A SKU containing bebops.b is expanded through getPromoByInApp, and every pack it lists
          // is marked. Any other SKU is itself the key into packsByInApp.
          if (sku.contains("bebops.b"))
          {
            for (String pack : AppSettings.dbManager.getPromoByInApp(sku).packs) {
              AppSettings.dbManager.setBuy(AppSettings.packsByInApp.get(pack).packIdentifier);
              AppSettings.packsByInApp.get(pack).isBuy = true;
            }
          } else {
            AppSettings.dbManager.setBuy(AppSettings.packsByInApp.get(sku).packIdentifier);
            AppSettings.packsByInApp.get(sku).isBuy = true;
          }
        }

        // The success alert uses the localized done message and the top image alert_top3. The
        // failure alert below shows the helper's errMsg with alert_top5.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, AlertBox.class);
        Bundle extras = new Bundle();
        extras.putString("message", getResources().getString(AppSettings.getIDString("RESTORE_DONE")));
        extras.putString("buttonYellow", getResources().getString(AppSettings.getIDString("OK")));
        extras.putString("imageTop", "alert_top3");
        i.putExtras(extras);
        startActivityForResult(i, 0);
      } else {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, AlertBox.class);
        Bundle extras = new Bundle();
        extras.putString("message", operation.errMsg);

        extras.putString("buttonYellow", getResources().getString(AppSettings.getIDString("OK")));

        extras.putString("imageTop", "alert_top5");
        i.putExtras(extras);
        startActivityForResult(i, 0);
      }

      // These lines run after either alert is launched, so the mask and the spinner clear on
      // success and failure alike.
      findViewById(AppSettings.getID("mask")).setVisibility(View.GONE);
      this.restoreProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Gives the billing helper the first chance at the result. super receives it only when a helper
   * exists and reports that it did not handle the request.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (this.iabHelper != null && !this.iabHelper.handleActivityResult(requestCode, resultCode, data))
      super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Resets all three labels to white so that only the fields failing this attempt end up
   * highlighted.
   */
  final void sendFeedback()
  {
    AppSettings.sendAnalyticsEvent(this, "Settings", "UserAction", "SendFeedback");
    this.nameLabel.setTextColor(Color.parseColor("#FFFFFF"));
    this.emailLabel.setTextColor(Color.parseColor("#FFFFFF"));
    this.messageLabel.setTextColor(Color.parseColor("#FFFFFF"));
    // A message counts as valid whenever it is non-empty, even if it holds only spaces.
    boolean messageValid = this.messageField.getText().toString().length() != 0;
    // Matched against the lowercased text. The address needs a local part of letters, digits, _ +
    // or - in dot-separated runs, then @, then dot-separated domain labels, and finally a label of
    // two or more letters. A bare host with no dot suffix fails.
    boolean emailValid = Pattern.compile("^[_a-z0-9+-]+(\\.[_a-z0-9+-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,})$").matcher(this.emailField.getText().toString().toLowerCase()).matches();

    // Also matched on lowercased text. The name needs one or more letters, followed by any number
    // of groups made of one separator (apostrophe, comma, dot, space or hyphen), one letter or
    // space, and more letters. So ab, ab-cd and o'neil pass; a name with digits, or one starting
    // with a separator, fails.
    boolean nameValid = Pattern.compile("^[a-zA-Z]+([',. -][a-zA-Z ][a-zA-Z]*)*$").matcher(this.nameField.getText().toString().toLowerCase()).matches();

    // A request is built only when all three checks pass. It holds the fields from
    // collectDeviceInfo plus the name, from and body keys, and goes to FeedbackSendTask through
    // execute while the progress view shows.
    if (nameValid && emailValid && messageValid)
    {
      HashMap data = collectDeviceInfo();
      data.put("name", this.nameField.getText().toString());
      data.put("from", this.emailField.getText().toString());
      data.put("body", this.messageField.getText().toString());

      findViewById(AppSettings.getID("progress")).setVisibility(View.VISIBLE);
      new FeedbackSendTask(this).execute(new HashMap[] { data });
    } else {
      // On failure the message panel shows the check-fields text with the error image. Each
      // failing label turns to the highlight colour, and the soft keyboard is hidden.
      this.feedbackText.setText(getResources().getString(AppSettings.getIDString("FEEDBACK_CHECK_FIELDS")));
      this.feedbackImage.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("settings_send_error")));

      if (!nameValid)
        this.nameLabel.setTextColor(Color.parseColor("#fff26522"));
      if (!emailValid)
        this.emailLabel.setTextColor(Color.parseColor("#fff26522"));
      if (!messageValid) {
        this.messageLabel.setTextColor(Color.parseColor("#fff26522"));
      }
      this.feedbackMsgPanel.setVisibility(View.VISIBLE);

      ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.nameField.getWindowToken(), 0);
    }
  }

  /**
   * Builds the fixed app and device fields sent with feedback. These are the package name,
   * AppSettings.appVersion, the current locale string, the brand and model joined by a comma, and
   * the OS release. The caller adds the user's fields to the same map.
   */
  private HashMap<String, String> collectDeviceInfo()
  {
    HashMap<String, String> info = new HashMap<String, String>();
    info.put("app_id", getPackageName());
    info.put("app_version", AppSettings.appVersion);
    info.put("app_language", getResources().getConfiguration().locale.toString()); 
    info.put("app_device", Build.BRAND + "," + Build.MODEL);
    info.put("app_device_os", Build.VERSION.RELEASE);
    return info;
  }

  /**
   * Serializes data to JSON with JSONValue and POSTs it as a UTF-8 body with JSON Accept and
   * Content-type headers. It returns the whole response body, joined with no line separators, so a
   * body of two lines comes back as one string. The network I/O runs on the calling thread.
   */
  static String postJson(String url, Map data) {
    try {
      DefaultHttpClient httpClient = new DefaultHttpClient();
      String jsonData = JSONValue.toJSONString(data);

      HttpPost httpPost = new HttpPost(url);
      httpPost.setEntity(new StringEntity(jsonData, "UTF-8"));
      httpPost.setHeader("Accept", "application/json");
      httpPost.setHeader("Content-type", "application/json");

      HttpResponse httpResponse = httpClient.execute(httpPost);
      String response = "";
      BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

      String line;
      while ((line = reader.readLine()) != null)
        response = response + line;
      return response;
    }
    catch (Throwable thrown)
    {
      // Any failure, checked or not, is rethrown as it is. Writing throw before the call tells the
      // compiler this path ends, since sneakyThrow never returns normally.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Swaps the main box for the form and focuses the name field.
   */
  final void showFeedbackPanel() {
    AppSettings.sendAnalyticsEvent(this, "Settings", "UserAction", "FeedbackTouched");
    this.allBoxLayout.setVisibility(View.GONE);
    this.feedbackPanel.setVisibility(View.VISIBLE);
    // The field takes focus first so the soft-keyboard request has a focused view as its target.
    this.nameField.requestFocus();
    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.nameField, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Reverses showFeedbackPanel and hides the keyboard. Any view's window token would do, since
   * every view here belongs to this activity's window.
   */
  final void hideFeedbackPanel()
  {
    this.allBoxLayout.setVisibility(View.VISIBLE);
    this.feedbackPanel.setVisibility(View.GONE);

    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.nameField.getWindowToken(), 0);
  }

  final void rateApp()
  {
    AppSettings.sendAnalyticsEvent(this, "Settings", "UserAction", "RateTouched");
    if (AppSettings.isKindle)
    {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.bebops.kindle"));
      try {
        startActivity(intent);
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      try
      {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belberex.bebops")));
      }
      catch (ActivityNotFoundException anfe)
      {
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.bebops"));
        try {
          startActivity(intent2);
        }
        catch (Exception e2)
        {
        }
      }
    }
  }

  /**
   * Fills localeCodes and localePackages in step: each code is appended to the list and mapped to
   * its package. The codes pt and br map to the same package.
   */
  private void populateLocalePackages() {
    String lc = "ar";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.ar");
    lc = "pt";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.br");
    lc = "br";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.br");
    lc = "de";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.de");
    lc = "dk";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.dk");
    lc = "es";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.es");
    lc = "fi";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.fi");
    lc = "fr";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.fr");
    lc = "gr";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.gr");
    lc = "it";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.it");
    lc = "ja";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.ja");
    lc = "ko";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.ko");
    lc = "nl";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.nl");
    lc = "no";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.no");
    lc = "pl";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.pl");
    lc = "ru";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.ru");
    lc = "sr";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.sr");
    lc = "sv";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.sv");
    lc = "tr";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.tr");
    lc = "zh";
    this.localeCodes.add(lc);
    this.localePackages.put(lc, "com.belberex.bedtime.zh");
  }

  /**
   * Logs one analytics event whose action name is OtherAppTouched_ followed by the argument, for
   * example OtherAppTouched_0. Callers pass both short indices and full store URLs.
   */
  private void trackOtherAppTouched(String url) {
    AppSettings.sendAnalyticsEvent(this, "Settings", "UserAction", "OtherAppTouched_" + url);
  }

  /**
   * Chooses a package by the locale's country, lowercased. It scans localeCodes in order and takes
   * the first equal code. With no match, the default .en package stays, so country DE gives de and
   * its package, while US gives the default.
   */
  final void openLocalizedBedtime() {
    String lc = getResources().getConfiguration().locale.getCountry().toLowerCase();

    trackOtherAppTouched("2");

    String bedtimePackageName = "com.belberex.bedtime.en";
    for (String locale : this.localeCodes) {
      if (locale.equals(lc)) {
        bedtimePackageName = this.localePackages.get(locale);
        break;
      }
    }

    if (AppSettings.isKindle) {
      if ((!lc.equals("en")) && (!lc.equals("ja"))) bedtimePackageName = "com.belberex.bedtime.en";

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + bedtimePackageName + ".kindle"));
      trackOtherAppTouched("http://www.amazon.com/gp/mas/dl/android?p=" + bedtimePackageName + ".kindle");
      try {
        startActivity(intent);
      }
      catch (Exception e)
      {
      }
    } else {
      // The URL is logged before the launch, so the event is sent even if no store app opens.
      trackOtherAppTouched("market://details?id=" + bedtimePackageName);
      try
      {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bedtimePackageName)));
      }
      catch (ActivityNotFoundException anfe)
      {
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + bedtimePackageName));
        try {
          startActivity(intent2);
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  final void openFuntasticStore()
  {
    if (AppSettings.isKindle) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.funtastic.kindle"));
      trackOtherAppTouched("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.funtastic.kindle");
      try {
        startActivity(intent);
      }
      catch (Exception e)
      {
      }
    } else {
      trackOtherAppTouched("market://details?id=com.belberex.funtastic");
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belberex.funtastic")));
      }
      catch (ActivityNotFoundException anfe)
      {
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.funtastic"));
        try {
          startActivity(intent2);
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Logs index 0 and then the store URL, so one tap sends two events. The launch follows the same
   * pattern as rateApp.
   */
  final void openFaceInHoleStore() {
    trackOtherAppTouched("0");

    if (AppSettings.isKindle) {
      trackOtherAppTouched("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.faceinhole.kindle");
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.faceinhole.kindle"));
      try {
        startActivity(intent);
      }
      catch (Exception e)
      {
      }
    } else {
      trackOtherAppTouched("market://details?id=com.belberex.faceinhole");
      try
      {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belberex.faceinhole")));
      }
      catch (ActivityNotFoundException anfe)
      {
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.faceinhole"));
        try {
          startActivity(intent2);
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Works like openFaceInHoleStore but logs index 1 and uses its own package; openLocalizedBedtime
   * logs index 2.
   */
  final void openChibiStore() {
    trackOtherAppTouched("1");

    if (AppSettings.isKindle) {
      trackOtherAppTouched("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.chibi.kindle");
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.chibi.kindle"));
      try {
        startActivity(intent);
      }
      catch (Exception e)
      {
      }
    } else {
      trackOtherAppTouched("market://details?id=com.belberex.chibi");
      try
      {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belberex.chibi")));
      }
      catch (ActivityNotFoundException anfe)
      {
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.chibi"));
        try {
          startActivity(intent2);
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Loads push_in and forces a 500 ms duration, whatever the resource sets. allLayout is made
   * visible in onAnimationStart, so it appears together with the first animated frame.
   */
  final void slideInPanel()
  {
    Animation push = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_in"));
    push.setDuration(500L);
    push.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
        Settings.this.allLayout.setVisibility(View.VISIBLE);
      }

      public void onAnimationEnd(Animation animation)
      {
      }

      public void onAnimationRepeat(Animation animation)
      {
      }
    });
    this.allLayout.startAnimation(push);
  }

  // Rethrows any throwable unchecked, so checked exceptions pass through undeclared.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, and the cast is erased at runtime, so
    // the original throwable is thrown without being wrapped.
    throw (T) thrown;
  }
}
