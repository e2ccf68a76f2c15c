/*
 * A tab showing an establishment's contact icons, address and description, fetched by id from the
 * app's establishment URL when the view is created. The contact line is shown when any of "email",
 * "phone" or "website" is non-null. Each of those with a non-empty value gets a visible icon whose
 * tap places a call, opens a mail chooser or opens the link. Calling needs the CALL_PHONE
 * permission. A tap without it requests the permission and shows a dialog instead of calling, so
 * the user taps again once it is granted.
 */
package establishment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrolix.aumenu.AuMenuApp;
import com.syrolix.aumenu.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONObject;

public class EstablishmentDetailsFragment extends Fragment {

    private AuMenuApp app;

    private View rootView = null;
    private int establishment_ID;

    /**
     * Request code sent with the permission request and compared in onRequestPermissionsResult.
     */
    private int MY_PERMISSIONS_REQUEST_CALL_PHONE = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

    }

    /**
     * Only the id is passed; this tab takes no title argument.
     */
    public static EstablishmentDetailsFragment newInstance(int establishmentId) {
        EstablishmentDetailsFragment f = new EstablishmentDetailsFragment();

        Bundle b = new Bundle();
        b.putInt("ID", establishmentId);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_details, container, false);

        establishment_ID = -1;
        // getInt returns 0 if "ID" is absent, and that 0 is then sent as the establishment.
        establishment_ID = this.getArguments().getInt("ID");

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams params = new RequestParams();
        params.put("establishment", establishment_ID);
        params.put("lang", Locale.getDefault().getLanguage());

        AuMenuApp am_app = (AuMenuApp) getActivity().getApplication();
        client.get(am_app.url_base + am_app.url_establishment, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);

                try {

                    FrameLayout contact_line = (FrameLayout) rootView.findViewById(R.id.establishment_details_contact_line);

                    // The line shows when at least one key is non-null, even if its value is
                    // empty. Empty values get no icon, so the line can appear with no icons in it.
                    if(!json.isNull("email") || !json.isNull("phone") || !json.isNull("website")) {

                        contact_line.setVisibility(View.VISIBLE);

                        // isNull also covers a missing key, and the length test skips an empty
                        // string.
                        if(!json.isNull("phone") && json.getString("phone").length() > 0) {

                            IconDrawable ico_phone = new IconDrawable(EstablishmentDetailsFragment.this.getContext(), FontAwesomeIcons.fa_phone).colorRes(R.color.mid_grey);
                            ImageView establishment_img_phone = (ImageView) rootView.findViewById(R.id.establishment_img_phone);
                            establishment_img_phone.setBackground(ico_phone);
                            establishment_img_phone.setVisibility(View.VISIBLE);

                            // Read once when the answer arrives and captured for the click
                            // listener.
                            final String phone = json.getString("phone");

                            establishment_img_phone.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    //ask for permission
                                    if (ActivityCompat.checkSelfPermission(EstablishmentDetailsFragment.this.getActivity().getApplication(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        // The permission answer arrives asynchronously, and this
                                        // tap ends without calling.
                                        ActivityCompat.requestPermissions(EstablishmentDetailsFragment.this.getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                                        new AlertDialog.Builder(EstablishmentDetailsFragment.this.getActivity()).setMessage(R.string.permission_granted).setTitle(R.string.alert_box_title).show();
                                        return;
                                    }

                                    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                                    // ACTION_CALL dials at once rather than opening the dialer,
                                    // which is why it needs CALL_PHONE.
                                    phoneIntent.setData(Uri.parse("tel:"+phone));
                                    startActivity(phoneIntent);
                                    return;
                                }
                            });
                        }

                        if(!json.isNull("email") && json.getString("email").length() > 0) {

                            IconDrawable ico_email = new IconDrawable(EstablishmentDetailsFragment.this.getContext(), FontAwesomeIcons.fa_envelope).colorRes(R.color.mid_grey);
                            ImageView establishment_img_email = (ImageView) rootView.findViewById(R.id.establishment_img_email);
                            establishment_img_email.setBackground(ico_email);
                            establishment_img_email.setVisibility(View.VISIBLE);

                            final String email = json.getString("email");

                            establishment_img_email.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                                    // EXTRA_EMAIL takes an array of recipient addresses, here just
                                    // the one.
                                    mailIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { email });
                                    // The message/rfc822 type narrows the chooser to apps that
                                    // handle email messages.
                                    mailIntent.setType("message/rfc822");
                                    startActivity(Intent.createChooser(mailIntent, "Choose an Email client :"));

                                }
                            });
                        }

                        if(!json.isNull("website") && json.getString("website").length() > 0) {

                            IconDrawable ico_link = new IconDrawable(EstablishmentDetailsFragment.this.getContext(), FontAwesomeIcons.fa_link).colorRes(R.color.mid_grey);
                            ImageView establishment_img_link = (ImageView) rootView.findViewById(R.id.establishment_img_link);
                            establishment_img_link.setBackground(ico_link);
                            establishment_img_link.setVisibility(View.VISIBLE);

                            final String website = json.getString("website");

                            establishment_img_link.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    // The website text is parsed as given into a VIEW intent.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                                    startActivity(browserIntent);

                                }
                            });
                        }

                    }

                    TextView address = (TextView) rootView.findViewById(R.id.address);
                    // With no address, the view keeps the text from its layout.
                    if(!json.isNull("address")) {
                        address.setText(json.getString("address"));
                    }


                    TextView description = (TextView) rootView.findViewById(R.id.description);
                    // A missing "desc" throws here. Since this is the last step, every field above
                    // is already filled by then.
                    description.setText(json.getString("desc"));

                } catch (Exception e) {
                    // One catch covers every field, so a bad value stops only the steps after it.
                    Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);

            }
        });
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission was granted
                System.out.println("Accepted...");

            } else {

                // Permission denied
                System.out.println("Denied...");

            }
        } else {
            System.out.println("WTH...");
        }
    }

}
