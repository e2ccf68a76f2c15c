/*
 * Runs the login screen, where the user signs in with email and password or through the Facebook
 * login button. Both paths build a string map and pass it to AuMenuApp.validateUser, with this
 * activity as the AuMenuUsersListener that later receives onUserLogin, onSignupError or
 * onUserNotExist. The Facebook path only works if onActivityResult forwards results to the
 * CallbackManager. The LoginButton success callback then starts an asynchronous Graph "me" request
 * and builds the map when that request completes. When the account does not exist, onUserNotExist
 * asks for confirmation. Facebook data then goes straight to AuMenuApp.signup, while manual data
 * opens the UserSignup screen instead.
 */
package com.syrolix.aumenu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class UserNotLogged extends Activity implements AuMenuUsersListener {
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    /**
     * Set to this in onCreate so the anonymous callbacks below can pass the activity as the
     * listener; it is null before onCreate runs.
     */
    private UserNotLogged current = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_not_logged);

        current = this;

        final Button btnClose = (Button) findViewById(R.id.btnclose);
        btnClose.setGravity(Gravity.CENTER);
        Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        // Applies the icon font loaded from assets to the close button through HyperFontManager.
        HyperFontManager.markAsIconContainer(btnClose, iconFont);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button user_btn_signup = (Button) findViewById(R.id.user_btn_signup);
        user_btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserNotLogged.this, UserSignup.class));
                // Finishing here removes the login screen from the back stack, so leaving
                // UserSignup does not return to it.
                finish();
            }
        });

        TextView user_not_logged_txt_lost_password = (TextView) findViewById(R.id.user_not_logged_txt_lost_password);
        user_not_logged_txt_lost_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example-site.example/users/lost/"));
                startActivity(browserIntent);
            }
        });

        // Must exist before registerCallback below and before any result reaches onActivityResult,
        // which dereferences it without a null check.
        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) findViewById(R.id.login_button);
        // The email permission matters because the completion handler reads me.getString("email"),
        // and a missing field throws JSONException, which leads to the profile error dialog.
        loginButton.setReadPermissions(Arrays.asList(
                "public_profile", "email"));

        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();

                // The callback runs only after executeAsync at the end of onSuccess, once the
                // Graph response arrives.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        // Any requested field that is absent throws JSONException. A null me
                        // throws NullPointerException. Both show the same profile error dialog
                        // through onSignupError.
                        try {
                            String fb_id = me.getString("id");
                            // The value is discarded, but the call still makes a missing "name"
                            // field fail into the JSONException branch.
                            me.getString("name");
                            String fb_email = me.getString("email");
                            String fb_firstname = me.getString("first_name");
                            String fb_lastname = me.getString("last_name");
                            // Keeps only the first letter of the gender, so "male" becomes "m",
                            // the same form UserSignup sends.
                            String fb_sex = me.getString("gender").substring(0, 1);
                            // The nested picture.data.url path exists because the fields parameter
                            // asks for picture.type(normal).
                            String fb_picture = me.getJSONObject("picture").getJSONObject("data").getString("url");

                            Map<String, String> datas = new HashMap<>();
                            datas.put("email", fb_email);
                            // The passwd slot holds the result of HyperSecurity.md5 applied to a
                            // constant string. fb_ID is what onUserNotExist checks to tell this
                            // path from a manual login.
                            datas.put("passwd", HyperSecurity.md5("PLACEHOLDER_FB_PASSWORD"));
                            datas.put("fb_ID", fb_id);
                            datas.put("firstname", fb_firstname);
                            datas.put("lastname", fb_lastname);
                            datas.put("sex", fb_sex);
                            datas.put("birthday", null);
                            datas.put("image", fb_picture);

                            ((AuMenuApp) getApplication()).validateUser(current, datas);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            onSignupError(getString(R.string.user_facebook_profile_error));
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            onSignupError(getString(R.string.user_facebook_profile_error));
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // This list must name every key read in onCompleted, or the reads above throw
                // JSONException.
                parameters.putString("fields", "id,name,first_name,last_name,email,gender,picture.type(normal)");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        Button btnLoginManual = (Button) findViewById(R.id.btnLoginManual);
        btnLoginManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText login_email = (EditText) findViewById(R.id.login_email);
                EditText login_password = (EditText) findViewById(R.id.login_password);

                if (login_email.getText().toString().length() >= 8 && login_password.getText().toString().length() >= 5) {
                    Map<String, String> datas = new HashMap<>();
                    datas.put("email", login_email.getText().toString());
                    datas.put("passwd", login_password.getText().toString());
                    // A null fb_ID marks a manual login. onUserNotExist uses it to open UserSignup
                    // instead of signing up directly.
                    datas.put("fb_ID", null);

                    ((AuMenuApp) getApplication()).validateUser(current, datas);

                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the LoginButton result never reaches the registered
        // FacebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserLogin(Boolean v_response, String v_message) {
        // Success closes the screen; failure keeps it open and shows the message from the
        // application.
        if (v_response) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(v_message).setTitle(R.string.alert_box_title).show();
        }
    }

    @Override
    public void onSignupError(String v_message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(v_message).setTitle(R.string.alert_box_title).show();
    }

    @Override
    public void onUserNotExist(final Map<String, String> v_data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_box_title_confirm)
                .setMessage(R.string.user_not_exist_ask_create);
        builder.setPositiveButton(R.string.alert_box_title_confirm_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // A Facebook map already holds all signup fields and is sent straight to signup. A
                // manual map holds only email, passwd and fb_ID, so the full form is opened
                // instead.
                if (v_data.get("fb_ID") != null) {
                    ((AuMenuApp) getApplication()).signup(current, v_data);
                } else {
                    startActivity(new Intent(UserNotLogged.this, UserSignup.class));
                }
            }

        });

        // Declining calls AuMenuApp.logout before closing the dialog.
        builder.setNegativeButton(R.string.alert_box_title_confirm_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((AuMenuApp) getApplication()).logout();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
