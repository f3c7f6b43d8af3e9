/*
 * Lets the user view and edit a member profile that arrives in the launching intent, then sends
 * the edited profile to the server. init fills every field from that TALMember. Picker-style
 * fields open a list inside a SelectorView panel, which is created only after the root layout has
 * been laid out. Country and zodiac choices come from AppSession lists, or from an API request
 * whose reply runs the same setup again. Save checks the email and URLs, copies the field text
 * back into the member and calls ApiManager; the shared apiCallback handles each reply on the main
 * thread, unregisters itself for that reply type and rebuilds the screen after a language change.
 */
package com.weldevan.tickalook;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.adapter.LanguageListAdapter;
import com.weldevan.tickalook.adapter.ListTextAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.AppSession.SupportedLanguage;
import com.weldevan.tickalook.data.GeneralTagItem;
import com.weldevan.tickalook.data.TALMember;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.GeneralUtils.DownloadImage;
import com.weldevan.tickalook.utils.ImageDownloader;
import com.weldevan.tickalook.view.CustomDatePickerDialog;
import com.weldevan.tickalook.view.SelectorView;
import com.weldevan.tickalook.view.TopBarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the views whose taps go through onClick by id: the profile
 * picture, the year-of-birth row, and the change-password and logout buttons.
 */
public class ProfileSettingActivity extends BaseFragmentActivity implements OnClickListener
{
    /**
     * Profile read from the intent extra. updateProfile writes the edited values into this same
     * object before sending it, and setProfilePict passes its member id to the image task.
     */
    private TALMember member;
    /**
     * Created in init on the thread that runs onCreate, so the API callbacks post their work
     * through it back to that thread.
     */
    private Handler handler;
    private ImageDownloader imageDownloader;

    private ImageView userPict;

    private EditText displayNameTxt;
    private EditText emailTxt;
    private EditText occupationTxt;
    /**
     * These TextViews take no typing. Each is filled by a selector list, the date picker or a
     * mapping from stored values, and its text is read back on save.
     */
    private TextView sexTxt;
    private TextView yrOfBirthTxt;
    private TextView zodiacTxt;
    private TextView hometownTxt;
    private TextView postToShareTxt;
    private TextView tickToShareTxt;
    private EditText blogURLTxt;
    private EditText fbURLTxt;
    private EditText twitterURLTxt;
    private EditText weiboURLTxt;
    private TextView versionTxt;
    private TextView languageTxt;
    private TextView changePwdBtn;
    private TextView logoutBtn;

    /**
     * Bottom panel that shows one list at a time. It stays null until the first global layout, so
     * the show and hide helpers both check for null before using it.
     */
    private SelectorView selectorView;

    /**
     * The caller must put a Serializable TALMember under this key; without it the activity
     * finishes at once.
     */
    public static final String EXTRA_INTENT_PROFILE_KEY = "EXTRA_INTENT_PROFILE_KEY";
    /**
     * Optional background image URL. An empty value or the literal text "null" leaves the
     * background blank.
     */
    public static final String EXTRA_INTENT_BG_KEY = "EXTRA_INTENT_BG_KEY";

    /**
     * Placeholder text loaded from R.string.empty in init. It is shown for missing values, and
     * checkUpdateString turns it back into null on save.
     */
    private String emptyStr = "";
    private String bgURL = "";
    /**
     * Server value of the chosen country, kept apart from the localized name shown in hometownTxt.
     * This value, not the shown text, is what gets saved.
     */
    private String countryValue;
    private RelativeLayout rootLayout;
    private ImageView lookImageBg;

    /**
     * Built on first use and then reused, so the field's year is read only the first time the
     * dialog opens.
     */
    private DatePickerDialog datePicker;

    /**
     * Only the year is kept; the month and day from the picker are dropped. setYrOfBirth also
     * closes the panel if it is open.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            setYrOfBirth("" + year);
        }
    };

    /**
     * Back first closes an open selector panel; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (selectorView.isShow())
        {
            hideSelectorView(false);
        }
        else
        {
            finishActivity();
        }
    }

    /**
     * Reloads the picture URL from AppSession each time the screen returns, so a URL stored there
     * while another screen was in front is shown here.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        tickalookApp.activityResumed(this);

        setProfilePict(AppSession.getUploadedProfilePict());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Builds the whole screen. It runs from onCreate and again from setLanguage after a language
     * switch; on that second run setContentView replaces every view, and the fields are filled
     * again from member.
     */
    private void init()
    {
        bgURL = getIntent().getStringExtra(EXTRA_INTENT_BG_KEY);
        member = (TALMember)getIntent().getSerializableExtra(EXTRA_INTENT_PROFILE_KEY);

        // Without a profile extra there is nothing to edit, so the activity closes without setting
        // a layout.
        if (member == null) self.finish();
        else
        {
            emptyStr = getString(R.string.empty);
            setContentView(R.layout.activity_profile_setting);
            initTobBar();

            // The left button closes the screen and the right button saves it; the save check runs
            // before updateProfile does its own URL checks.
            setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finishActivity();
                }
            }, TopBarView.MenuMode.Text, getString(R.string.setting_title), TopBarView.ButtonMode.TextBtn, getString(R.string.save), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Email is checked before the URL fields, only when the email field is
                    // enabled.
                    if (emailTxt.isEnabled() && !GeneralUtils.isVaildEmailAddress(getEmail()))
                    {
                        showAlertDialog(getString(R.string.invaild_email));
                    }
                    else updateProfile();
                }
            });

            handler = new Handler();
            imageDownloader = GeneralUtils.imageDownloader;

            rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself first so the panel is created only once, even
                    // though global layout can fire many times.
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // The panel is built here because its height depends on the screen size and it
                    // must be added to a root that already exists. Until this runs, selectorView
                    // is null.
                    selectorView = new SelectorView(self, selectorHeight(), new SelectorView.CallBackListener()
                            {
                                @Override
                                public void hideKeyboard()
                                {
                                    toHideKeyboard();
                                }
                            });
                    selectorView.setSelectorHeight();
                    rootLayout.addView(selectorView);
                }
            });

            lookImageBg = (ImageView) findViewById(R.id.look_image);
            // Cleared so that nothing shows until setBackgroung's download, if there is one, fills
            // it.
            lookImageBg.setImageBitmap(null);
            setBackgroung(bgURL);

            userPict = (ImageView) findViewById(R.id.profile_pic);
            userPict.setOnClickListener(this);
            // The member's thumbnail is stored in AppSession first, so both this call and onResume
            // read the picture from the same place.
            AppSession.setUploadedProfilePict(member.getUserThumbnail());
            setProfilePict(AppSession.getUploadedProfilePict());

            displayNameTxt = (EditText) findViewById(R.id.display_name_input_view);
            displayNameTxt.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(emptyStr));
            displayNameTxt.setOnClickListener(editTextOnClick());
            setDisplayName(member.getDisplayName());

            occupationTxt = (EditText) findViewById(R.id.occupation_input_view);
            occupationTxt.setOnClickListener(editTextOnClick());
            occupationTxt.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(emptyStr));
            setOccupation(member.getOccupation());

            sexTxt = (TextView) findViewById(R.id.sex_input_view);
            final List<String> sexList = initSexList();
            // The list panel is built once here. Tapping the field only shows it, and a pick
            // writes the chosen label straight into sexTxt.
            sexTxt.setOnClickListener(selectorOnClick(getListSelectorView(sexList, simpleClickListener(sexList, sexTxt))));
            setSex(member.getSex());

            yrOfBirthTxt = (TextView) findViewById(R.id.yr_of_birth_input_view);
            // The whole row, not just its text, opens the date picker through onClick.
            findViewById(R.id.yr_of_birth_layout).setOnClickListener(this);
            setYrOfBirth(member.getYearOfBirth());

            zodiacTxt = (TextView) findViewById(R.id.zodiac_input_view);
            setZodiac(member.getZodiac());
            // The stored zodiac is set first, so the field shows it even while the list still has
            // to be fetched from the server.
            initZodiac(AppSession.getZodiacList(self));

            hometownTxt = (TextView) findViewById(R.id.home_town_input_view);
            // initCountryList sets countryValue and the shown name; when no list is cached it
            // starts a request instead.
            initCountryList(AppSession.getCountryList(self));

            emailTxt = (EditText) findViewById(R.id.email_input_view);
            emailTxt.setOnClickListener(editTextOnClick());
            emailTxt.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(emptyStr));
            setEmail(member.getEmail());

            final List<String> yesNoList = initYesNoList();
            postToShareTxt = (TextView) findViewById(R.id.post_to_share_input_view);
            postToShareTxt.setOnClickListener(selectorOnClick(getListSelectorView(yesNoList, simpleClickListener(yesNoList, postToShareTxt))));
            // Both share fields use the same yes/no list, but each gets its own ListView and its
            // own listener bound to its own TextView.
            setYesNoTxt(member.toPostLook(), postToShareTxt);

            tickToShareTxt = (TextView) findViewById(R.id.tick_to_share_input_view);
            tickToShareTxt.setOnClickListener(selectorOnClick(getListSelectorView(yesNoList, simpleClickListener(yesNoList, tickToShareTxt))));
            setYesNoTxt(member.toTickLook(), tickToShareTxt);

            blogURLTxt = (EditText) findViewById(R.id.blog_url_input_view);
            blogURLTxt.setOnClickListener(editTextOnClick());
            blogURLTxt.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(emptyStr));
            setBlogUrl(member.getBlogUrl());

            fbURLTxt = (EditText) findViewById(R.id.fb_url_input_view);
            fbURLTxt.setOnClickListener(editTextOnClick());
            fbURLTxt.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(emptyStr));
            setFBUrl(member.getProfileUrl());

            twitterURLTxt = (EditText) findViewById(R.id.twitter_url_input_view);
            twitterURLTxt.setOnClickListener(editTextOnClick());
            twitterURLTxt.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(emptyStr));
            setTwitterUrl(member.getTwitterUrl());

            weiboURLTxt = (EditText) findViewById(R.id.weibo_url_input_view);
            weiboURLTxt.setOnClickListener(editTextOnClick());
            weiboURLTxt.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(emptyStr));
            setWeiboUrl(member.getWeiboUrl());

            // If the package lookup fails, the version field stays blank.
            String versionName = "";
            try
            {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            versionTxt = (TextView) findViewById(R.id.version_input_view);
            versionTxt.setText(versionName);

            languageTxt = (TextView) findViewById(R.id.language_input_view);
            final List<SupportedLanguage> languageList = initLanguageList();
            languageTxt.setOnClickListener(selectorOnClick(getLanguageListSelectorView(languageList, languageClickListener(languageList, languageTxt))));
            // The current app language equals AppSession's stored value here, so setLanguage only
            // writes the label and does not rebuild the screen.
            setLanguage(AppSession.getAppLanguage(self));

            changePwdBtn = (TextView) findViewById(R.id.change_pwd_btn);
            changePwdBtn.setOnClickListener(this);
            // Changing the password and editing the email both depend on isAllowEditPass. A
            // disabled email field also skips the email check on save.
            changePwdBtn.setVisibility(member.isAllowEditPass() ? View.VISIBLE : View.GONE);

            emailTxt.setEnabled(member.isAllowEditPass());

            logoutBtn = (TextView) findViewById(R.id.logout_btn);
            logoutBtn.setOnClickListener(this);

            // Called after logoutBtn is found, because the margin is set on its layout params. The
            // screen starts with no extra space.
            addBottomMargin(false);
        }
    }

    /**
     * The panel height is 35% of the second value from GeneralUtils.getScreenSize(). For example,
     * 1920 gives (int)(1920 * 0.35f) = 672.
     */
    private int selectorHeight()
    {
        return (int)(GeneralUtils.getScreenSize()[1]*0.35f);
    }

    /**
     * Tapping a text field hides the panel but keeps the bottom margin at panel height. The other
     * callers reset the margin to zero.
     */
    private OnClickListener editTextOnClick()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideSelectorView(true);
            }
        };
    }

    /**
     * The caller builds the list view once and it is captured here, so each tap shows that same
     * view again.
     */
    private OnClickListener selectorOnClick(final View view)
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSelectorView(view);
            }
        };
    }

    private List<String> initYesNoList()
    {
        List<String> list = new ArrayList<String>();

        list.add(self.getString(R.string.yes));
        list.add(self.getString(R.string.no));

        return list;
    }

    private List<String> initSexList()
    {
        List<String> list = new ArrayList<String>();

        list.add(self.getString(R.string.guy));
        list.add(self.getString(R.string.girl));

        return list;
    }

    /**
     * Asks SupportedLanguage for codes 1, 2 and 3, giving a three-entry list in that order.
     */
    private List<SupportedLanguage> initLanguageList()
    {
        List<SupportedLanguage> list = new ArrayList<SupportedLanguage>();

        for (int i = 1; i < 4; i++)
        {
            list.add(SupportedLanguage.getLanguage(i));
        }

        return list;
    }

    /**
     * Each row is a fifth of the panel height, so about five rows fit. With a 672-pixel panel, a
     * row is (int)134.4 = 134.
     */
    private View getListSelectorView(List<String> list, OnItemClickListener listener)
    {
        float itemHeight = selectorHeight()/5f;
        ListView listView = new ListView(self);
        RelativeLayout.LayoutParams listViewParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        listViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, LayoutParams.FILL_PARENT);
        listView.setLayoutParams(listViewParam);
        listView.setSelector(getResources().getDrawable(R.drawable.btn_selector));
        listView.setDivider(getResources().getDrawable(R.drawable.black_divider));
        listView.setAdapter(new ListTextAdapter(self, list, (int)itemHeight));
        listView.setOnItemClickListener(listener);

        return listView;
    }

    /**
     * Uses the same layout as getListSelectorView, but the rows come from LanguageListAdapter over
     * SupportedLanguage items.
     */
    private View getLanguageListSelectorView(List<SupportedLanguage> list, OnItemClickListener listener)
    {
        float itemHeight = selectorHeight()/5f;
        ListView listView = new ListView(self);
        RelativeLayout.LayoutParams listViewParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        listViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, LayoutParams.FILL_PARENT);
        listView.setLayoutParams(listViewParam);
        listView.setSelector(getResources().getDrawable(R.drawable.btn_selector));
        listView.setDivider(getResources().getDrawable(R.drawable.black_divider));
        listView.setAdapter(new LanguageListAdapter(self, list, (int)itemHeight));
        listView.setOnItemClickListener(listener);

        return listView;
    }

    /**
     * Returns "" for a null or empty list. Otherwise pos must be a valid index, which holds when
     * the list view was built from the same items.
     */
    private String getValueStr(ArrayList<GeneralTagItem> list, int pos)
    {
        return list != null && list.size() > 0 ?  list.get(pos).getValue() : "";
    }

    /**
     * Used for the zodiac field. The tag's value, not its display string, is written into the
     * field, and an empty value leaves the text unchanged; the panel closes either way.
     */
    private OnItemClickListener generalTagClickListener(final List<String> list, final TextView txt, final ArrayList<GeneralTagItem> tagList)
    {
        return new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id)
            {
                String str = getValueStr(tagList, pos);
                if (!TextUtils.isEmpty(str)) txt.setText(str);
                hideSelectorView(false);
            }
        };
    }

    /**
     * Stores the tag's value in countryValue for saving, and shows the display string at the same
     * position.
     */
    private OnItemClickListener countryClickListener(final List<String> list, final TextView txt, final ArrayList<GeneralTagItem> tagList)
    {
        return new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id)
            {
                countryValue = getValueStr(tagList, pos);

                txt.setText(list.get(pos).toString());
                hideSelectorView(false);
            }
        };
    }

    private OnItemClickListener simpleClickListener(final List<String> list, final TextView txt)
    {
        return new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id)
            {
                txt.setText(list.get(pos).toString());
                hideSelectorView(false);
            }
        };
    }

    /**
     * Picking a language does not change the label directly. The label is set only after the
     * server confirms the change through apiCallback.
     */
    private OnItemClickListener languageClickListener(final List<SupportedLanguage> list, final TextView txt)
    {
        return new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id)
            {
                SupportedLanguage selectedLanguage = list.get(pos);
                updateLanguage(selectedLanguage);
            }
        };
    }

    /**
     * Choosing the current language does nothing. Otherwise a progress dialog shows while the
     * update is sent, and the listener is registered before the call so the reply is not missed.
     */
    private void updateLanguage(SupportedLanguage language)
    {
        if (language != AppSession.getAppLanguage(self))
        {
            self.showProgressDialog();
            ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiUpdateLanguageResponse, apiCallback);
            ApiManager.sharedInstance().updateLanguage(self, language);
        }
    }

    /**
     * Writes the label. Only when the language differs from the stored one does it save the
     * language, switch the locale, set HomeActivity.REOPEN_BOOL and run init again to rebuild the
     * views in the new language. That second init calls setLanguage with the language now stored,
     * which takes the equal branch, so there is no loop.
     */
    private void setLanguage(SupportedLanguage language)
    {
        languageTxt.setText(language.getName());
        hideSelectorView(false);

        if (language != AppSession.getAppLanguage(self))
        {
            AppSession.setAppLanguage(this, language);
            GeneralUtils.changeLanguage(self, language);
            HomeActivity.REOPEN_BOOL = true;
            init();
        }
    }

    /**
     * The starting year comes from the field when it holds a real value. The placeholder maps to
     * null through checkUpdateString, and then the current year is used. The month and day are
     * always today's.
     */
    private void showDatePickerDialog()
    {
        if(datePicker == null)
        {
            final Calendar c = Calendar.getInstance();

            String yrOfBirth = checkUpdateString(getYrOfBirth());
            int year = !TextUtils.isEmpty(yrOfBirth) ? Integer.parseInt(yrOfBirth) : c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            datePicker = new CustomDatePickerDialog(this, dateSetListener, year, month, day);
        }
        datePicker.setTitle(getString(R.string.date_picker_title));
        datePicker.show();
    }

    /**
     * While the panel is up, the margin below the logout button equals the panel height, so the
     * last rows can scroll clear of it; otherwise the margin is zero.
     */
    private void addBottomMargin(boolean showingPanel)
    {
        int margin = showingPanel ? selectorHeight() : 0;
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)logoutBtn.getLayoutParams();
        p.setMargins(0, 0, 0, margin);
        logoutBtn.setLayoutParams(p);
    }

    /**
     * Does nothing before the panel is created on first layout.
     */
    private void showSelectorView(View child)
    {
        if (selectorView != null)
        {
            selectorView.showSelector(child);
            addBottomMargin(true);
        }
    }

    /**
     * Also does nothing while selectorView is null, which is why the field setters can call it
     * during init.
     */
    private void hideSelectorView(boolean withMargin)
    {
        if (selectorView != null)
        {
            selectorView.hideSelector();
            addBottomMargin(withMargin);
        }
    }

    /**
     * Passes the display-name field to GeneralUtils.hideKeyboard whichever field has focus. The
     * panel also uses this method as its hideKeyboard callback.
     */
    public void toHideKeyboard()
    {
        GeneralUtils.hideKeyboard(displayNameTxt);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.profile_pic:
                showCameraView("CAMERA_TYPE_PROFILE_IMAGE");
                break;

            case R.id.logout_btn:
                hideSelectorView(false);
                // Logout replies through apiCallback, whose logout branches only unregister and
                // hide the progress dialog.
                logout(apiCallback);
                break;

            case R.id.yr_of_birth_layout:
                toHideKeyboard();
                hideSelectorView(false);
                // The keyboard and panel are closed first so neither one covers the dialog.
                showDatePickerDialog();
                break;

            case R.id.change_pwd_btn:
                hideSelectorView(false);
                Intent intent = new Intent(self, UpdatePasswordActivity.class);
                startActFromRight(intent);
                break;
        }
    }

    /**
     * URLs are checked in the order fbURLTxt, blogURLTxt, twitterURLTxt, weiboURLTxt, and only the
     * first invalid one is reported. An empty field or the placeholder counts as no URL and
     * passes. Only when every URL passes are the fields copied into member and sent.
     */
    private void updateProfile()
    {
        if (member != null)
        {
            String blogUrl = checkUpdateString(getBlogUrl());
            String fbUrl = checkUpdateString(getFBUrl());
            String twitterUrl = checkUpdateString(getTwitterUrl());
            String weiboUrl = checkUpdateString(getWeiboUrl());

            if (!TextUtils.isEmpty(fbUrl) && !checkIsValidUrl(fbUrl)) self.showAlertDialog(getString(R.string.invalid_fb_url));
            else if (!TextUtils.isEmpty(blogUrl) && !checkIsValidUrl(blogUrl)) self.showAlertDialog(getString(R.string.invalid_blog_url));
            else if (!TextUtils.isEmpty(twitterUrl) && !checkIsValidUrl(twitterUrl)) self.showAlertDialog(getString(R.string.invalid_twitter_url));
            else if (!TextUtils.isEmpty(weiboUrl) && !checkIsValidUrl(weiboUrl)) self.showAlertDialog(getString(R.string.invalid_weibo_url));
            else
            {
                // Empty text or the placeholder becomes null through checkUpdateString, so
                // untouched fields are sent as null rather than as the placeholder string.
                member.setDisplayName(checkUpdateString(getDisplayName()));
                member.setEmail(checkUpdateString(getEmail()));
                member.setOccupation(checkUpdateString(getOccupation()));
                member.setSex(checkUpdateString(getSex()));
                member.setYearOfBirth(checkUpdateString(getYrOfBirth()));
                member.setZodiac(checkUpdateString(getZodiac()));
                member.setBlogUrl(blogUrl);
                member.setProfileUrl(fbUrl);
                member.setTwitterUrl(twitterUrl);
                member.setWeiboUrl(weiboUrl);

                // The country saved is the stored server value, not the shown name, and it is ""
                // when nothing is set.
                member.setCountry(getHomeTown());

                member.setToPostLook(getPostToShare());
                member.setToTickLook(getTickToShare());

                // On success the callback sets ProfileFragment.toRefresh and closes this screen.
                // On failure it only unregisters, so the edits stay on screen.
                ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiUpdateProfileResponse, apiCallback);
                ApiManager.sharedInstance().updateProfile(self, member);
            }
        }
    }

    /**
     * With a cached list, it shows the name whose value equals the member's country and wires up
     * the picker. With no list, it fetches one, and apiCallback calls this method again with the
     * result. For example, if the member's country is "X" and an item has value "X", that item's
     * display string goes into hometownTxt.
     */
    private void initCountryList(final ArrayList<GeneralTagItem> countryArr)
    {
        countryValue = member.getCountry();

        if (countryArr != null && countryArr.size() > 0)
        {
            updateCountryTagList(countryArr);

            List<String> list = new ArrayList<String>();
            for (GeneralTagItem item : countryArr)
            {
                String itemstr = item.getItemStr();

                // Matching is by value, so a member country that is not in the list leaves
                // hometownTxt as it was.
                if (!TextUtils.isEmpty(countryValue) && item.getValue().equals(countryValue))
                {
                    setHomeTown(itemstr);
                }
                list.add(itemstr);
            }

            if (list.size() > 0)
            {
                hometownTxt.setOnClickListener(selectorOnClick(getListSelectorView(list, countryClickListener(list, hometownTxt, countryArr))));
            }
        }
        else
        {
            self.showProgressDialog();
            getCountryList(apiCallback);
        }
    }

    /**
     * Works like initCountryList, except that the field shows the tag value and the saved zodiac
     * is taken from the field text.
     */
    private void initZodiac(final ArrayList<GeneralTagItem> zodiacArr)
    {
        String key = member.getZodiac();

        if (zodiacArr != null && zodiacArr.size() > 0)
        {
            updateZodiacTagList(zodiacArr);

            List<String> list = new ArrayList<String>();
            for (GeneralTagItem item : zodiacArr)
            {
                if (!TextUtils.isEmpty(key) && item.getValue().equals(key))
                {
                    setZodiac(item.getValue());
                }
                list.add(item.getItemStr());
            }

            if (list.size() > 0)
            {
                zodiacTxt.setOnClickListener(selectorOnClick(getListSelectorView(list, generalTagClickListener(list, zodiacTxt, zodiacArr))));
            }
        }
        else
        {
            self.showProgressDialog();
            getZodiacList(apiCallback);
        }
    }

    /**
     * Treats null, "" and the literal text "null" as missing and shows the placeholder instead.
     */
    private String checkStringEmpty(String str)
    {
        return TextUtils.isEmpty(str) || str.equals("null") ? getString(R.string.empty) : str;
    }

    /**
     * A case-insensitive match on R.string.male_str gives the guy label, any other present text
     * gives the girl label, and missing text gives the placeholder. getSex maps the label back.
     */
    private String checkSexStringEmpty(String str)
    {
        return !TextUtils.isEmpty(str) && !str.equals("null") ? (str.toLowerCase().equals(getString(R.string.male_str).toLowerCase()) ? getString(R.string.guy) : getString(R.string.girl)) : getString(R.string.empty);
    }

    /**
     * Reverses the placeholder display: empty text or the placeholder becomes null, and anything
     * else passes through unchanged.
     */
    private String checkUpdateString(String str)
    {
        return TextUtils.isEmpty(str) || str.equals(getString(R.string.empty)) ? null : str;
    }

    private boolean checkIsValidUrl(String url)
    {
        return URLUtil.isValidUrl(url);
    }

    private void setBackgroung(String url)
    {
        if (!TextUtils.isEmpty(url) && !url.equals("null"))
        {
            imageDownloader.download(url, lookImageBg, null, handler);
        }
    }

    /**
     * Clears the old bitmap, then starts the async download, passing this member's id. A missing
     * or "null" URL keeps whatever is already shown.
     */
    private void setProfilePict(String url)
    {
        if (!TextUtils.isEmpty(url) && !url.equals("null"))
        {
            userPict.setImageBitmap(null);
            new DownloadImage().execute(url, userPict, member.getMemberId());
        }
    }

    /**
     * The edit fields go through GeneralUtils.checkEditTextStringEmpty with the placeholder, which
     * matches checkUpdateString on save.
     */
    private void setDisplayName(String name)
    {
        GeneralUtils.checkEditTextStringEmpty(displayNameTxt, name, emptyStr);
    }

    private String getDisplayName()
    {
        return displayNameTxt.getText().toString();
    }

    private void setEmail(String email)
    {
        GeneralUtils.checkEditTextStringEmpty(emailTxt, email, emptyStr);
    }

    private String getEmail()
    {
        return emailTxt.getText().toString();
    }

    private void setOccupation(String occupation)
    {
        GeneralUtils.checkEditTextStringEmpty(occupationTxt, occupation, emptyStr);
    }

    private String getOccupation()
    {
        return occupationTxt.getText().toString();
    }

    private void setBlogUrl(String url)
    {
        GeneralUtils.checkEditTextStringEmpty(blogURLTxt, url, emptyStr);
    }

    private String getBlogUrl()
    {
        return blogURLTxt.getText().toString();
    }

    private void setFBUrl(String url)
    {
        GeneralUtils.checkEditTextStringEmpty(fbURLTxt, url, emptyStr);
    }

    private String getFBUrl()
    {
        return fbURLTxt.getText().toString();
    }

    private void setTwitterUrl(String url)
    {
        GeneralUtils.checkEditTextStringEmpty(twitterURLTxt, url, emptyStr);
    }

    private String getTwitterUrl()
    {
        return twitterURLTxt.getText().toString();
    }

    private void setWeiboUrl(String url)
    {
        GeneralUtils.checkEditTextStringEmpty(weiboURLTxt, url, emptyStr);
    }

    private String getWeiboUrl()
    {
        return weiboURLTxt.getText().toString();
    }

    private void setSex(String sex)
    {
        sexTxt.setText(checkSexStringEmpty(sex));
        hideSelectorView(false);
    }

    private String getSex()
    {
        return sexTxt.getText().toString().toLowerCase().equals(getString(R.string.guy).toLowerCase()) ? getString(R.string.male_str) : getString(R.string.female_str);
    }

    private void setYrOfBirth(String yrOfBirth)
    {
        yrOfBirthTxt.setText(checkStringEmpty(yrOfBirth));
        hideSelectorView(false);
    }

    private String getYrOfBirth()
    {
        return yrOfBirthTxt.getText().toString();
    }

    private void setZodiac(String zodiac)
    {
        zodiacTxt.setText(checkStringEmpty(zodiac));
        hideSelectorView(false);
    }

    private String getZodiac()
    {
        return zodiacTxt.getText().toString();
    }

    private void setHomeTown(String hometown)
    {
        hometownTxt.setText(checkStringEmpty(hometown));
        hideSelectorView(false);
    }

    /**
     * Returns the stored value, never the display name, with "" in place of null.
     */
    private String getHomeTown()
    {
        return TextUtils.isEmpty(countryValue) ? "" : countryValue;
    }

    /**
     * Shows the localized yes or no. The getters compare the text back to the yes string, so any
     * other text reads as false.
     */
    private void setYesNoTxt(boolean yesNo, TextView v)
    {
        String str = self.getString(yesNo ? R.string.yes : R.string.no);
        v.setText(str);
        hideSelectorView(false);
    }

    private boolean getPostToShare()
    {
        return postToShareTxt.getText().toString().equals(self.getString(R.string.yes));
    }

    private boolean getTickToShare()
    {
        return tickToShareTxt.getText().toString().equals(self.getString(R.string.yes));
    }

    /**
     * Shared by every request on this screen. Each branch unregisters its own response type, so a
     * listener added before a call handles exactly one reply.
     */
    ApiManager.Callback apiCallback = new ApiManager.Callback(self)
    {
        @Override
        public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams)
        {
        }

        @Override
        public void onApiCallSuccess(final ApiNotification type, final Object object, final Map<String, Object> apiParams)
        {
            // Runs through handler so the view updates happen on the thread that created it in
            // init.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (type)
                    {
                        case ApiLogoutResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiLogoutResponse, apiCallback);
                            self.hideProgressDialog();
                            break;

                        case ApiUpdateLanguageResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiUpdateLanguageResponse, apiCallback);
                            self.hideProgressDialog();
                            // The reply carries the confirmed language; setLanguage then stores it
                            // and rebuilds the screen.
                            SupportedLanguage lang = (SupportedLanguage)object;
                            if (lang != null)
                            {
                                setLanguage(lang);
                            }
                            break;

                        case ApiUpdateProfileResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiUpdateProfileResponse, apiCallback);
                            ProfileFragment.toRefresh = true;
                            finishActivity();
                            break;

                        case ApiGetCountryListResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetCountryListResponse, apiCallback);

                            ArrayList<GeneralTagItem> countryArr = (ArrayList<GeneralTagItem>)object;
                            // Calls initCountryList again, now with data, to fill the field and
                            // wire up its picker.
                            initCountryList(countryArr);
                            break;

                        case ApiGetZodiacListResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetZodiacListResponse, apiCallback);

                            ArrayList<GeneralTagItem> zodiacArr = (ArrayList<GeneralTagItem>)object;
                            initZodiac(zodiacArr);

                            break;

                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onApiCallFail(final ApiNotification type, final ApiStatus status, final Map<String, Object> apiParams)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (type)
                    {
                        case ApiLogoutResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiLogoutResponse, apiCallback);
                            self.hideProgressDialog();
                            break;

                        case ApiUpdateLanguageResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiUpdateLanguageResponse, apiCallback);
                            self.hideProgressDialog();
                            break;

                        // A failed save leaves the screen open with the user's edits so the save
                        // can be tried again.
                        case ApiUpdateProfileResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiUpdateProfileResponse, apiCallback);
                            break;

                        case ApiGetCountryListResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetCountryListResponse, apiCallback);
                            break;

                        case ApiGetZodiacListResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetZodiacListResponse, apiCallback);
                            break;

                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public boolean doPrepareProgressDialog()
        {
            return true;
        }
    };
}
