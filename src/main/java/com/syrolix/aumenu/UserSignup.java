/*
 * Runs account creation, either through a form or through the Facebook login button. The layout is
 * set in onCreate, and all views are wired in onPostCreate. The form path validates every field
 * and calls AuMenuApp.signup directly. The Facebook path fetches the Graph profile and calls
 * validateUser first; when the application answers onUserNotExist, the same map is passed to
 * signup without asking. Success closes the screen through onUserLogin, and failures show a
 * dialog.
 */
package com.syrolix.aumenu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.HyperFontManager;
import tools.HyperSecurity;

public class UserSignup extends AppCompatActivity implements AuMenuUsersListener {
    private CallbackManager callbackManagerSignup;
    private LoginButton signup_button;
    /**
     * Assigned in onPostCreate and used as the listener in the Graph callback and in
     * onUserNotExist.
     */
    private UserSignup current = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_signup);

    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        current = this;

        final Button btnClose = (Button) findViewById(R.id.btnclose);
        btnClose.setGravity(Gravity.CENTER);
        Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        HyperFontManager.markAsIconContainer(btnClose, iconFont);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final Spinner spinner = (Spinner) findViewById(R.id.user_signup_sex);
        // Item order matters: position 0 is sent as "m" and any other position as "f".
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.user_signup_manual_sex_values, R.layout.user_signup_sex_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Button btnLoginManual = (Button) findViewById(R.id.btnLoginManual);
        btnLoginManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every check runs, so one dialog lists all failing fields. For example, a
                // one-letter first name and a 4-character password give "Une erreur: firstname
                // passwd ".
                Boolean validForm = true;
                String validError= "";

                final Spinner spinner = (Spinner) findViewById(R.id.user_signup_sex);
                Integer indexValue = spinner.getSelectedItemPosition();

                EditText user_signup_firstname = (EditText) findViewById(R.id.user_signup_firstname);
                EditText user_signup_lastname = (EditText) findViewById(R.id.user_signup_lastname);
                EditText user_signup_email = (EditText) findViewById(R.id.user_signup_email);
                EditText user_signup_reemail = (EditText) findViewById(R.id.user_signup_reemail);
                EditText user_signup_passwd = (EditText) findViewById(R.id.user_signup_passwd);
                EditText user_signup_repasswd = (EditText) findViewById(R.id.user_signup_repasswd);

                // Validation FormFields
                if (user_signup_firstname.length() < 2 || user_signup_firstname.length() > 30) {
                    validForm = false;
                    validError += "firstname ";
                }

                // Length limits in characters: first and last name 2 to 30, email 1 to 150,
                // password 5 to 32. Email format itself is not checked.
                if (user_signup_lastname.length() < 2 || user_signup_lastname.length() > 30) {
                    validForm = false;
                    validError += "lastname ";
                }

                if (user_signup_email.length() < 1 || user_signup_email.length() > 150) {
                    validForm = false;
                    validError += "email ";
                }

                if (!user_signup_email.getText().toString().equals(user_signup_reemail.getText().toString())) {
                    validForm = false;
                    validError += "reemail ";
                }

                if (user_signup_passwd.length() < 5 || user_signup_passwd.length() > 32) {
                    validForm = false;
                    validError += "passwd ";
                }

                if (!user_signup_passwd.getText().toString().equals(user_signup_repasswd.getText().toString())) {
                    validForm = false;
                    validError += "repasswd ";
                }

                if (validForm) {
                    Map<String, String> datas = new HashMap<>();
                    datas.put("email", user_signup_email.getText().toString());
                    datas.put("passwd", user_signup_passwd.getText().toString());
                    datas.put("fb_ID", null);
                    datas.put("firstname", user_signup_firstname.getText().toString());
                    datas.put("lastname", user_signup_lastname.getText().toString());
                    // Any position other than 0 becomes "f".
                    datas.put("sex", (indexValue == 0 ? "m" : "f"));
                    datas.put("birthday", null);
                    // The image is an empty string rather than null, which UserSection treats as
                    // no picture to load.
                    datas.put("image", "");

                    ((AuMenuApp) getApplication()).signup(UserSignup.this, datas);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserSignup.this);
                    builder.setMessage("Une erreur: " + validError).setTitle(R.string.alert_box_title).show();
                }
            }
        });

        // onActivityResult forwards to this manager without a null check, so it is expected to
        // exist once onPostCreate has run.
        callbackManagerSignup = CallbackManager.Factory.create();


        signup_button = (LoginButton) findViewById(R.id.signup_button);
        signup_button.setReadPermissions(Arrays.asList(
                "public_profile", "email"));

        // Callback registration
        signup_button.registerCallback(callbackManagerSignup, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();

                Log.v("APPDEBUG", accessToken.toString());

                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(
                                    JSONObject me,
                                    GraphResponse response) {
                                try {
                                    String fb_id = me.getString("id");
                                    // The result is discarded, but a missing "name" field still
                                    // raises JSONException and shows the error dialog.
                                    me.getString("name");
                                    String fb_email = me.getString("email");
                                    String fb_firstname = me.getString("first_name");
                                    String fb_lastname = me.getString("last_name");
                                    // Keeps the first letter of the gender, for example "female"
                                    // becomes "f", matching the form's "m"/"f" values.
                                    String fb_sex = me.getString("gender").substring(0, 1);
                                    String fb_picture = me.getJSONObject("picture").getJSONObject("data").getString("url");

                                    Map<String, String> datas = new HashMap<>();
                                    datas.put("email", fb_email);
                                    // passwd holds HyperSecurity.md5 of a constant string. A
                                    // NoSuchAlgorithmException is only logged, with no dialog and
                                    // no validateUser call.
                                    datas.put("passwd", HyperSecurity.md5("PLACEHOLDER_FB_PASSWORD"));
                                    datas.put("fb_ID", fb_id);
                                    datas.put("firstname", fb_firstname);
                                    datas.put("lastname", fb_lastname);
                                    datas.put("sex", fb_sex);
                                    datas.put("birthday", null);
                                    datas.put("image", fb_picture);

                                    Log.v("APPDEBUG", datas.keySet().toString());
                                    ((AuMenuApp) getApplication()).validateUser(current, datas);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.v("APPDEBUG", e.toString());
                                    onSignupError(getString(R.string.user_facebook_profile_error));
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                    Log.v("APPDEBUG", e.toString());
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    Log.v("APPDEBUG", e.toString());
                                    onSignupError(getString(R.string.user_facebook_profile_error));
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // The requested fields must cover every key read in onCompleted above.
                parameters.putString("fields", "id,name,first_name,last_name,email,gender,picture.type(normal)");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.v("APPDEBUG", "CANCEL");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.v("APPDEBUG", exception.toString());
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needed so the Facebook login result reaches the FacebookCallback registered in
        // onPostCreate.
        callbackManagerSignup.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserNotExist(Map<String, String> v_data) {
        // Signs up at once with the Facebook map that validateUser rejected, with no confirmation
        // dialog.
        Log.v("APPDEBUG", v_data.keySet().toString());
        ((AuMenuApp) getApplication()).signup(current, v_data);
    }

    @Override
    public void onUserLogin(Boolean v_response, String v_message) {
        // The application reports both login and signup results through this method, so success
        // closes the screen in either case.
        if (v_response) {
            // SUCCESS
            finish();
        } else {
            // ERROR
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(v_message).setTitle(R.string.alert_box_title).show();
        }
    }

    @Override
    public void onSignupError(String v_message) {
        // Used both by the application and by the Graph callback when the profile cannot be read.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(v_message).setTitle(R.string.alert_box_title).show();
    }
}
