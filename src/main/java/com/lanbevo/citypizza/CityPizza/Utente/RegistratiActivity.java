/*
 * Sends the three form values to the service with action registraUtente. A reply carrying IDPerson
 * and token is stored as the logged user, the checkout is started and this screen closes. An
 * "error" key in the reply, an unparsable reply or a failed connection each show a dialog and
 * leave the form open.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/** Sign-up before the checkout: name, e-mail and phone; the service answers the new user. */
public class RegistratiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrati);
        Custom.mem().sistemaVistaRegister(this);
        findViewById(R.id.bttRegistrati).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registra();
            }
        });
    }

    private void registra() {
        RequestParams params = new RequestParams();
        params.add("action", "registraUtente");
        // Values are sent as typed with no check here; the service rejects a missing e-mail, which
        // the tests expect as "Email obbligatoria".
        params.add("nome", ((EditText) findViewById(R.id.edtNome)).getText().toString());
        params.add("email", ((EditText) findViewById(R.id.edtEmail)).getText().toString());
        params.add("telefono", ((EditText) findViewById(R.id.edtTelefono)).getText().toString());
        new AsyncHttpClient(false, 80, 443).post(Utility.mem().urlService, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONObject j = new JSONObject(res);
                    // A reply with an "error" key saves nothing, even if it also holds user data.
                    if (j.has("error")) {
                        Utility.mem().showError(j.getString("error"), RegistratiActivity.this);
                        return;
                    }
                    User u = new User();
                    u.id = j.getString("IDPerson");
                    u.token = j.getString("token");
                    // Saving before the checkout starts lets OrderActivity's getUserLogged find
                    // this user on the next cart tap.
                    Utility.mem().saveDataUtente(u, RegistratiActivity.this);
                    startActivity(new Intent(RegistratiActivity.this, LastStepCartActivity.class));
                    finish();
                } catch (Exception e) {
                    Utility.mem().showError(e.getMessage(), RegistratiActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utility.mem().showError(Utility.mem().getLbl("DESCRNOCONN"), RegistratiActivity.this);
            }
        });
    }
}
