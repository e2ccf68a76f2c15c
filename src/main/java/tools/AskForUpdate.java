/*
 * Click listener bound to one establishment id that passes each click, with the clicked view, to
 * the application's askForUpdate; the stored Application must be an AuMenuApp, or the cast throws.
 */
package tools;

import android.app.Application;
import android.view.View;

import com.syrolix.aumenu.AuMenuApp;

public class AskForUpdate  implements View.OnClickListener {
    Application application;
    Integer establishment_id;

    public AskForUpdate(Application v_application, Integer v_ID) {
        application = v_application;
        establishment_id = v_ID;
    }

    @Override
    public void onClick(View v) {
        ((AuMenuApp) application).askForUpdate(v, establishment_id);
    }
}
