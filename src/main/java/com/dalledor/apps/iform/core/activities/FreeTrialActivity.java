/*
 * Runs a two-step free-trial sign-up screen. Step one collects company, email, phone and country.
 * Background XML-RPC tasks check the company and email against the server and report through
 * callbacks that set the existence flags. When step one passes, the screen swaps to the step-two
 * fields and posts the entered data as JSON to the first webhook. Step two adds name, role,
 * website, industry, field users and data type, posts the accumulated JSON to the second webhook
 * and opens the EULA dialog. When closeFreeTrialActivity runs, it returns the email to the caller
 * and starts the server sign-up only if both agreements are stored in default preferences.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.dialogFragments.TermsDialogFragment;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.IndustryListCallback;
import com.dalledor.apps.iform.core.util.TermsCallback;
import com.dalledor.apps.iform.core.util.VerifyUsernameOrCompanyCallback;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

/**
 * Implements the four callback interfaces itself, so each background task's onPostExecute calls
 * straight back into this instance on the main thread to update fields, flags and the industry
 * spinner.
 */
public class FreeTrialActivity extends AppCompatActivity implements TermsDialogFragment.FragmentClosed, IndustryListCallback, TermsCallback, VerifyUsernameOrCompanyCallback {

    private Context mContext;
    private FrameLayout mFrameLayout;
    private ProgressBar mProgressBar;
    private AutoCompleteTextView mCompanyName;
    private AutoCompleteTextView mEmail;
    private EditText mPhone;
    private AutoCompleteTextView mFirstName;
    private AutoCompleteTextView mLastName;
    private AutoCompleteTextView mWebsite;
    private Spinner mRole;
    private Spinner mIndustry;
    private Spinner mFieldUsers;
    private Spinner mDataType;
    private Button mCompleteSignup;
    private AutoCompleteTextView mCountries;
    private TextView mCountryCode;
    private Button mStartTrial;
    private ImageView mLogo;
    private TextView mMoreDetails;

    private List<String> mCountriesList;
    private List<String> mCountryCodesList;
    private ArrayList<String> mIndustryList;

    /**
     * Accumulates the JSON payload. Step one fills company, country code, phone, email and device
     * type, and step two adds its keys to the same object, so the second webhook post carries both
     * sets unless the activity was recreated in between.
     */
    private JSONObject mDataToSendToWebhook;

    private ServerProxy mServerProxy;
    /**
     * Written in onSaveInstanceState and read back in onCreate to decide whether to show step two
     * after recreation.
     */
    private boolean mIsFirstSectionCompleted;
    /**
     * Set only through onCompanyNameVerified, from the latest VerifyCompanyNameTask to finish; it
     * is false after a failed check.
     */
    private boolean mDoesCompanyExist;
    /**
     * Set only through onUsernameVerified, from the latest VerifyUsernameTask to finish; it is
     * false after a failed check.
     */
    private boolean mDoesEmailExist;

    // email, company name, first name, last name, industry index
    private List<Object> mSignupData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_free_trial);

        // Every background task here calls through mServerProxy, so the shared proxy is pointed at
        // the sign-up server and given a new XML-RPC client before any task starts.
        mServerProxy = ServerProxy.getInstance();
        mServerProxy.setServerName(getResources().getString(R.string.signup_server_name));
        mServerProxy.newXmlRpcClient();

        // Fetches industries only on a fresh start; after recreation the list comes from the
        // bundle below instead.
        if (savedInstanceState == null)
            new GetIndustryListFromServerTask(this).execute();

        mContext = this;
        mFrameLayout = findViewById(R.id.free_trial_layout);
        mProgressBar = findViewById(R.id.progress_free_trial);
        mCompanyName = findViewById(R.id.signup_company_name);

        mCompanyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Checks the name each time the field loses focus, so a result can arrive before
                // Start Trial is pressed.
                if (!b)
                    new VerifyCompanyNameTask(FreeTrialActivity.this).execute(mCompanyName.getText().toString());
            }
        });
        mEmail = findViewById(R.id.signup_email);
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Same focus-loss check for the email, whose result sets mDoesEmailExist through
                // onUsernameVerified.
                if (!b)
                    new VerifyUsernameTask(FreeTrialActivity.this).execute(mEmail.getText().toString());
            }
        });
        mPhone = findViewById(R.id.signup_phone);
        mFirstName = findViewById(R.id.signup_first_name);
        mLastName = findViewById(R.id.signup_last_name);
        mWebsite = findViewById(R.id.signup_website);
        mRole = findViewById(R.id.signup_role);
        mIndustry = findViewById(R.id.signup_industry);
        mFieldUsers = findViewById(R.id.signup_field_users);
        mDataType = findViewById(R.id.signup_data_type);
        mCompleteSignup = findViewById(R.id.btn_complete_signup);
        mCountries = findViewById(R.id.signup_country);
        mCountryCode = findViewById(R.id.signup_country_code);
        mStartTrial = findViewById(R.id.btn_start_trial);
        mLogo = findViewById(R.id.iv_free_trial_image);
        mMoreDetails = findViewById(R.id.tv_more_details);

        // Restores the industry spinner from the saved list. When step one was already done, it
        // repeats the step-two visibility switch and reselects the saved industry position.
        if (savedInstanceState != null) {
            mIsFirstSectionCompleted = savedInstanceState.getBoolean("first_step_complete_key");
            mIndustryList = savedInstanceState.getStringArrayList("inustry_list_key");
            ArrayAdapter<String> industryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mIndustryList);
            mIndustry.setAdapter(industryAdapter);
            if (mIsFirstSectionCompleted) {
                int industryItem = savedInstanceState.getInt("industry_key");
                mIndustryList = savedInstanceState.getStringArrayList("inustry_list_key");
                mCompanyName.setVisibility(View.GONE);
                mEmail.setVisibility(View.GONE);
                mCountryCode.setVisibility(View.GONE);
                mPhone.setVisibility(View.GONE);
                mStartTrial.setVisibility(View.GONE);
                mCountries.setVisibility(View.GONE);
                mLogo.setVisibility(View.GONE);

                mMoreDetails.setVisibility(View.VISIBLE);
                mFirstName.setVisibility(View.VISIBLE);
                mLastName.setVisibility(View.VISIBLE);
                mRole.setVisibility(View.VISIBLE);
                mWebsite.setVisibility(View.VISIBLE);
                mIndustry.setVisibility(View.VISIBLE);
                mFieldUsers.setVisibility(View.VISIBLE);
                mDataType.setVisibility(View.VISIBLE);
                mCompleteSignup.setVisibility(View.VISIBLE);
                mIndustry.setSelection(industryItem);
            }
        }

        // Kept for the listeners below, which need the Activity to reach the input method service.
        final Activity activity = this;
        mPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The Go key on the phone field acts as a Start Trial press and then hides the
                // keyboard; returning true marks the action as handled.
                if (i == EditorInfo.IME_ACTION_GO) {
                    mStartTrial.performClick();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mStartTrial.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        mWebsite.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done on the website field only hides the keyboard; the window token of any view
                // in this window identifies it.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mStartTrial.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // The two arrays are used as parallel lists: the code at index i belongs to the country at
        // index i, which setCountryCode relies on.
        mCountriesList = Arrays.asList(getResources().getStringArray(R.array.countries));
        mCountryCodesList = Arrays.asList(getResources().getStringArray(R.array.country_codes));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                mCountriesList);
        mCountries.setAdapter(adapter);

        String[] companyRoles = getResources().getStringArray(R.array.company_roles);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, companyRoles);
        mRole.setAdapter(adapter);

        String[] fieldUsers = getResources().getStringArray(R.array.field_users);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, fieldUsers);
        mFieldUsers.setAdapter(adapter);

        String[] dataType = getResources().getStringArray(R.array.data_types);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, dataType);
        mDataType.setAdapter(adapter);

        mStartTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String companyName = mCompanyName.getText().toString();
                String email = mEmail.getText().toString();
                String phone = mPhone.getText().toString();
                String country = mCountries.getText().toString();

                // Refreshes the country-code view from the typed country before it is read, so the
                // code sent matches the current text or is empty.
                setCountryCode();
                String countryCode = mCountryCode.getText().toString();

                // These checks run in the background and report later through the callbacks. The
                // error and flag tests below therefore see the results of checks that have already
                // finished, such as those started when the fields lost focus.
                new VerifyCompanyNameTask(FreeTrialActivity.this).execute(companyName);
                new VerifyUsernameTask(FreeTrialActivity.this).execute(email);

                // Checks run in this order: all four fields non-empty, no error on company or
                // email, email format, a known country, and neither name nor email taken. The
                // first failure shows its message and stops the switch.
                if (!companyName.equals("") && !email.equals("") && !phone.equals("") && !country.equals("")) {
                    if (mCompanyName.getError() == null && mEmail.getError() == null) {
                        if (!validateEmail(email)) {
                            String message = getResources().getString(R.string.invalid_email);
                            showSnackBar(mFrameLayout, message);
                        } else if (!validateCountry(country)) {
                            String message = getResources().getString(R.string.invalid_country);
                            showSnackBar(mFrameLayout, message);
                        } else if (mDoesCompanyExist || mDoesEmailExist) {
                            String message = getResources().getString(R.string.enter_valid_inputs);
                            showSnackBar(mFrameLayout, message);
                        } else {
                            // Switches to step two by hiding the step-one views and showing the
                            // step-two views; onCreate repeats the same switch when it restores.
                            mCompanyName.setVisibility(View.GONE);
                            mEmail.setVisibility(View.GONE);
                            mCountryCode.setVisibility(View.GONE);
                            mPhone.setVisibility(View.GONE);
                            mStartTrial.setVisibility(View.GONE);
                            mCountries.setVisibility(View.GONE);
                            mLogo.setVisibility(View.GONE);

                            mMoreDetails.setVisibility(View.VISIBLE);
                            mFirstName.setVisibility(View.VISIBLE);
                            mLastName.setVisibility(View.VISIBLE);
                            mRole.setVisibility(View.VISIBLE);
                            mWebsite.setVisibility(View.VISIBLE);
                            mIndustry.setVisibility(View.VISIBLE);
                            mFieldUsers.setVisibility(View.VISIBLE);
                            mDataType.setVisibility(View.VISIBLE);
                            mCompleteSignup.setVisibility(View.VISIBLE);

                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mStartTrial.getWindowToken(), 0);

                            // A new object is built on each successful step one, so the payload
                            // starts over. JSONObject.put only throws for a null key or a
                            // non-finite number, neither of which occurs here.
                            mDataToSendToWebhook = new JSONObject();
                            try {
                                mDataToSendToWebhook.put("CompanyName", companyName);
                                mDataToSendToWebhook.put("CountryCode", countryCode);
                                mDataToSendToWebhook.put("PhoneNumber", phone);
                                mDataToSendToWebhook.put("Email", email);
                                mDataToSendToWebhook.put("DeviceType", "Android");
                            } catch (JSONException e) {
                            }
                            // true selects the first webhook address in SendToWebhookTask.
                            Boolean isSendingToWebhook1 = true;
                            new SendToWebhookTask(isSendingToWebhook1).execute(mDataToSendToWebhook);

                            // Recorded so step two survives recreation through
                            // onSaveInstanceState.
                            mIsFirstSectionCompleted = true;
                        }
                    } else {
                        String message = getResources().getString(R.string.enter_valid_inputs);
                        showSnackBar(mFrameLayout, message);
                    }
                } else {
                    String message = getResources().getString(R.string.enter_username_pass);
                    showSnackBar(mFrameLayout, message);
                }
            }
        });

        mCompleteSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String firstName = mFirstName.getText().toString();
                String lastName = mLastName.getText().toString();
                String website = mWebsite.getText().toString();
                String role = mRole.getSelectedItem().toString();
                String industry = mIndustry.getSelectedItem().toString();
                String fieldUsers = mFieldUsers.getSelectedItem().toString();
                String dataType = mDataType.getSelectedItem().toString();

                // Each spinner counts as unset while its selected text equals the placeholder
                // given here. For industry, that text is what onIndustriesDownLoaded puts at
                // position 0.
                if (!firstName.equals("") &&
                        !lastName.equals("") &&
                        !website.equals("") &&
                        !role.equals("Select Company Role") &&
                        !industry.equals("Select Industry") &&
                        !fieldUsers.equals("Number of Field Users") &&
                        !dataType.equals("Primary Type of Data Capture")) {
                    // not restored after a configuration change
                    if (mDataToSendToWebhook == null)
                        mDataToSendToWebhook = new JSONObject();
                    // Adds the step-two keys to the object step one filled, so the second post
                    // carries both sections.
                    try {
                        mDataToSendToWebhook.put("FirstName", firstName);
                        mDataToSendToWebhook.put("LastName", lastName);
                        mDataToSendToWebhook.put("Role", role);
                        mDataToSendToWebhook.put("CompanyWebsite", website);
                        mDataToSendToWebhook.put("PrimaryIndustry", industry);
                        mDataToSendToWebhook.put("NumberFieldUsers", fieldUsers);
                        mDataToSendToWebhook.put("TypeDataCapture", dataType);
                    } catch (JSONException e) {
                    }
                    // false selects the second webhook address.
                    Boolean isSendingToWebhook1 = false;
                    new SendToWebhookTask(isSendingToWebhook1).execute(mDataToSendToWebhook);

                    // The progress bar stays visible while the terms dialog is up, until
                    // onFragmentClosed hides it.
                    mProgressBar.setVisibility(View.VISIBLE);
                    launchTermsFragment("https://app.vendor.example/wrapper-html/eula.htm",
                            false);
                } else {
                    String message = getResources().getString(R.string.all_fields_required);
                    showSnackBar(mFrameLayout, message);
                }
            }
        });

        // Touching any of the four spinners first hides the keyboard left open by the step-two
        // text fields.
        mRole.setOnTouchListener(new SpinnerTouchListener());
        mIndustry.setOnTouchListener(new SpinnerTouchListener());
        mFieldUsers.setOnTouchListener(new SpinnerTouchListener());
        mDataType.setOnTouchListener(new SpinnerTouchListener());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the industry position, the industry list and the step flag are written to the
        // bundle.
        super.onSaveInstanceState(outState);
        String companyName = mCompanyName.getText().toString();
        String email = mEmail.getText().toString();
        String phone = mPhone.getText().toString();
        String country = mCountries.getText().toString();
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String website = mWebsite.getText().toString();
        String role = mRole.getSelectedItem().toString();

        String industry = null;
        int industryItem = 0;
        // The industry position is taken only while the spinner is visible, that is in step two.
        // Otherwise 0, the placeholder slot, is saved.
        if (mIndustry.getVisibility() == View.VISIBLE) {
            industry = mIndustry.getSelectedItem().toString();
            industryItem = mIndustryList.indexOf(industry);
        }

        String fieldUsers = mFieldUsers.getSelectedItem().toString();
        String dataType = mDataType.getSelectedItem().toString();

        outState.putInt("industry_key", industryItem);
        outState.putStringArrayList("inustry_list_key", mIndustryList);
        outState.putBoolean("first_step_complete_key", mIsFirstSectionCompleted);
    }

    @Override
    public void onUsernameVerified(Boolean isUsernameTaken) {
        // Called from VerifyUsernameTask.onPostExecute; Start Trial reads the flag.
        mDoesEmailExist = isUsernameTaken;
    }

    @Override
    public void onCompanyNameVerified(Boolean isCompanyNameTaken) {
        // Called from VerifyCompanyNameTask.onPostExecute; Start Trial reads the flag.
        mDoesCompanyExist = isCompanyNameTaken;
    }

    /**
     * Downloads the industry labels on a background thread and hands them to the callback on the
     * main thread.
     */
    class GetIndustryListFromServerTask extends AsyncTask<Void, Void, ArrayList<String>> {
        public IndustryListCallback callBack;

        public GetIndustryListFromServerTask(IndustryListCallback callback) {
            this.callBack = callback;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            try {
                ArrayList<String> industryList = new ArrayList<>();
                // Only HashMap entries contribute, each through its LABEL value, and other entries
                // are skipped. Server order is kept, and the first label is later replaced by the
                // placeholder.
                Object[] industries = mServerProxy.getIndustryFieldsFromServer();
                for (Object industry: industries) {
                    if (industry instanceof HashMap) {
                        HashMap<String, String> industryFields = (HashMap<String, String>) industry;
                        industryList.add(industryFields.get("LABEL"));
                    }
                }
                return industryList;
            } catch (XMLRPCException e) {
                e.printStackTrace();
            }
            // Returns null on XML-RPC failure; onIndustriesDownLoaded turns that into a
            // placeholder-only list.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> industries) {
            callBack.onIndustriesDownLoaded(industries);
        }
    }

    /**
     * Matches the typed country against the countries array case-insensitively and shows the code
     * at the same index, or clears the view. Example: typing CANADA when Canada sits at index 3
     * shows entry 3 of country_codes.
     */
    private void setCountryCode() {
        List<String> list = new ArrayList<>();

        for (String country : mCountriesList)
            list.add(country.toLowerCase());

        if (list.contains(mCountries.getText().toString().toLowerCase())) {
            int index = list.indexOf(mCountries.getText().toString().toLowerCase());
            mCountryCode.setText(mCountryCodesList.get(index));
        } else {
            mCountryCode.setText("");
        }
    }

    private boolean validateEmail(String email) {
        // Android's built-in address pattern is used, and matches requires the whole string to
        // fit, so leading or trailing spaces fail.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        return emailPattern.matcher(email).matches();
    }

    /**
     * Makes the same case-insensitive membership test as setCountryCode; the parameter email holds
     * the country text.
     */
    private boolean validateCountry(String email) {
        List<String> list = new ArrayList<>();

        for (String country : mCountriesList)
            list.add(country.toLowerCase());

        return list.contains(email.toLowerCase());
    }

    private void launchTermsFragment(String url, boolean isPrivacy) {
        // Passes the page address and privacy flag to the dialog as arguments under the keys url
        // and isPrivacy, and shows it under the tag tag_terms.
        TermsDialogFragment termsDialogFragment = new TermsDialogFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("isPrivacy", isPrivacy);
        termsDialogFragment.setArguments(bundle);
        termsDialogFragment.show(fragmentManager, "tag_terms");
    }

    @Override
    public void loadPrivacyAgreement() {
        // Shows the same dialog for the privacy page, with isPrivacy set to true.
        launchTermsFragment("https://app.vendor.example/wrapper-html/privacy.htm",
                true);
    }

    @Override
    public void closeFreeTrialActivity() {
        String email = mEmail.getText().toString();
        String companyName = mCompanyName.getText().toString();
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String industry = mIndustry.getSelectedItem().toString();
        // The adapter is built from mIndustryList, so indexOf of the selected label gives the
        // spinner position, where 0 is the placeholder.
        int industryItem = mIndustryList.indexOf(industry);

        Intent intent = new Intent();
        intent.putExtra("email_extra", email);
        setResult(32, intent);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean eulaAgreement = sharedPreferences.getBoolean("eula", false);
        boolean termsAgreement = sharedPreferences.getBoolean("privacy", false);

        // SignupUserForFreeTrialTask reads these entries back by position and casts them, so any
        // added or reordered entry must be mirrored there.
        mSignupData = new ArrayList<>();
        mSignupData.add(email);
        mSignupData.add(companyName);
        mSignupData.add(firstName);
        mSignupData.add(lastName);
        mSignupData.add(industryItem);

        // The task is started before finish and reads mSignupData from this instance on its
        // background thread.
        if (eulaAgreement && termsAgreement)
            new SignupUserForFreeTrialTask().execute();

        finish();
    }

    /**
     * Sends the stored sign-up data to the server off the main thread. It returns the server reply
     * cast to Integer, or null on XML-RPC failure, and onPostExecute does nothing further with it.
     */
    class SignupUserForFreeTrialTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            String email = (String) mSignupData.get(0);
            String companyName = (String) mSignupData.get(1);
            String firstName = (String) mSignupData.get(2);
            String lastName = (String) mSignupData.get(3);
            // Unboxes the Integer position that closeFreeTrialActivity stored.
            int industryItem = (int) mSignupData.get(4);
            try {
                return (Integer) mServerProxy.signUpUserForFreeTrialAccount(email, companyName, firstName, lastName, industryItem);
            } catch (XMLRPCException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }
    }

    private void showSnackBar(View view, String message) {
        // The snackbar is indefinite, so the message stays on screen until its red Dismiss action
        // is tapped.
        final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.RED);
        snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    @Override
    public void onIndustriesDownLoaded(ArrayList<String> industryList) {
        // the first entry is replaced by the spinner's placeholder
        if (industryList == null || industryList.isEmpty()) {
            // A null or empty download still yields a one-item list, so the spinner always has its
            // placeholder and mIndustryList is non-null after this.
            industryList = new ArrayList<>();
            industryList.add("Select Industry");
        } else {
            industryList.set(0, "Select Industry");
        }
        // Kept so onSaveInstanceState and closeFreeTrialActivity can map the selected label to its
        // position.
        mIndustryList = industryList;
        ArrayAdapter<String> industryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, industryList);
        mIndustry.setAdapter(industryAdapter);
    }

    @Override
    public void onFragmentClosed() {
        // Hides the progress bar that Complete Signup showed before opening the EULA dialog.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Asks the server whether the trial company name exists. The result travels as a two-slot
     * array: slot 0 holds the taken flag and slot 1 an error text or null.
     */
    class VerifyCompanyNameTask extends AsyncTask<String, Void, Object[]> {
        VerifyUsernameOrCompanyCallback callback;

        public VerifyCompanyNameTask(VerifyUsernameOrCompanyCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object[] doInBackground(String... strings) {
            Object[] objectArray = new Object[2];
            try {
                Boolean isCompanyNameTaken = (Boolean) mServerProxy.checkTrialCompanyExists(strings[0]);
                objectArray[0] = isCompanyNameTaken;
                objectArray[1] = null;
            } catch (XMLRPCException e) {
                e.printStackTrace();
                // On failure the name counts as free, but the field gets an error text, which
                // blocks Start Trial through its getError check.
                objectArray[0] = false;
                objectArray[1] = getResources().getString(R.string.invalid_email);
            }
            return objectArray;
        }

        @Override
        protected void onPostExecute(Object[] objectArray) {
            Boolean isCompanyNameTaken = (Boolean) objectArray[0];
            String error = (String) objectArray[1];
            // An error from the call takes precedence; otherwise a taken name marks the field with
            // the company-exists message.
            if (error != null)
                mCompanyName.setError(error);
            else {
                if (isCompanyNameTaken)
                    mCompanyName.setError(getResources().getString(R.string.company_exists));
            }
            // The flag is reported in every case, as false after a failure.
            callback.onCompanyNameVerified(isCompanyNameTaken);
        }
    }

    /**
     * Asks the server whether a user account already exists for the email, returning the same
     * two-slot array as VerifyCompanyNameTask.
     */
    class VerifyUsernameTask extends AsyncTask<String, Void, Object[]> {
        VerifyUsernameOrCompanyCallback callback;

        public VerifyUsernameTask(VerifyUsernameOrCompanyCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object[] doInBackground(String... strings) {
            Object[] objectArray = new Object[2];
            try {
                Boolean isUsernameTaken = (Boolean) mServerProxy.checkUserAccountExists(strings[0]);
                objectArray[0] = isUsernameTaken;
                objectArray[1] = null;
            } catch (XMLRPCException e) {
                e.printStackTrace();
                // On failure the email counts as free, but the field gets an error text that
                // blocks Start Trial.
                objectArray[0] = false;
                objectArray[1] = getResources().getString(R.string.invalid_email);
            }
            return objectArray;
        }

        @Override
        protected void onPostExecute(Object[] objectArray) {
            Boolean isUsernameTaken = (Boolean) objectArray[0];
            String error = (String) objectArray[1];
            if (error != null)
                mEmail.setError(error);
            else {
                if (isUsernameTaken)
                    mEmail.setError(getResources().getString(R.string.username_exists));
            }
            // The flag is reported in every case, so mDoesEmailExist tracks the latest finished
            // check.
            callback.onUsernameVerified(isUsernameTaken);
        }
    }

    /**
     * Posts one JSON object to one of two fixed webhook addresses chosen by the constructor flag.
     * It returns the response body, or null when the request throws.
     */
    class SendToWebhookTask extends AsyncTask<JSONObject, Void, String> {
        boolean isSendingToWebhook1;
        private String webhook1 = "https://hooks.vendor.example/domain/demo/services/webhooks/WEBHOOK_1_ID";
        private String webhook2 = "https://hooks.vendor.example/domain/demo/services/webhooks/WEBHOOK_2_ID";

        public SendToWebhookTask(Boolean isSendingToWebhook1) {
            this.isSendingToWebhook1 = isSendingToWebhook1;
        }

        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            URL url = null;
            String response = null;

            if (isSendingToWebhook1) {
                try {
                    url = new URL(webhook1);
                    response = sendData(url, jsonObjects[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    url = new URL(webhook2);
                    response = sendData(url, jsonObjects[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        /**
         * POSTs the JSON as UTF-8 and reads the whole response into a UTF-8 string. getInputStream
         * throws an IOException for an error status, which propagates to doInBackground, and that
         * method then returns null.
         */
        public String sendData(URL url, JSONObject jsonObject) throws IOException {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            String response = null;

            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Must be set before getOutputStream so the connection sends a request body.
            httpsURLConnection.setDoOutput(true);

            String jsonToSend = jsonObject.toString();

            OutputStream outputStream = httpsURLConnection.getOutputStream();

            outputStream.write(jsonToSend.getBytes("UTF-8"));
            // Closing the output stream completes the body before the response is read.
            outputStream.close();

            InputStream inputStream = new BufferedInputStream(httpsURLConnection.getInputStream());
            response = IOUtils.toString(inputStream, "UTF-8");

            inputStream.close();
            httpsURLConnection.disconnect();

            return response;
        }
    }

    /**
     * Hides the keyboard for the step-two text fields on each touch. It returns false so the
     * spinner still handles the touch and opens its list.
     */
    private class SpinnerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFirstName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mLastName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mWebsite.getWindowToken(), 0);
            return false;
        }
    }
}
