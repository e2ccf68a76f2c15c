package user.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syrolix.aumenu.AuMenuApp;
import com.syrolix.aumenu.R;

/**
 * Class UserSettings
 *
 *  UserSettings fragment for menu
 *
 */
public class UserSettings extends Fragment {

    public UserSettings() {
    }

    /**
     * Stores the id under "ID" in the fragment arguments.
     */
    public static UserSettings newInstance(int id) {
        UserSettings f = new UserSettings();

        // Supply index input as an argument.
        Bundle b = new Bundle();
        b.putInt("ID", id);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The buttons and version text are used without null checks, so the layout must define
        // these ids.
        View v = inflater.inflate(R.layout.user_settings, container, false);


        //getArguments().getInt("ID") va chercher le variable "ID" passé au fragment
        getArguments().getInt("ID");

        // Obtenir la référence du bouton et attacher le listener
        Button user_btn_modify_profil = v.findViewById(R.id.user_btn_modify_profil);
        user_btn_modify_profil.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Profile editing opens in an external browser through ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.beer-site.example/users/"));
                startActivity(browserIntent);
            }
        });

        // Obtenir la référence du bouton et attacher le listener
        Button user_btn_logout = v.findViewById(R.id.user_btn_logout);
        user_btn_logout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The app logs out before the host activity is finished.
                AuMenuApp app = (AuMenuApp)getActivity().getApplication();
                app.logout();
                //Integrer la suppression du token et du cookie
                getActivity().finish();
            }
        });

        // These are hard-coded, not read from the package, so the text shows e.g. "v2.06 (28)" and
        // must be updated by hand.
        int versionCode = 28;
        String versionName = "2.06";
        TextView user_settings_txt_version = v.findViewById(R.id.user_settings_txt_version);
        user_settings_txt_version.setText("v" + versionName + " (" + versionCode + ")");

        return v;
    }


}
