package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * What the host does before the app starts (the backend stand-in on 127.0.0.1, Picasso's provider,
 * the service URLs pointed at the stand-in), and the steps a user takes from screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void avviaHost() throws Exception {
        server = BackendServer.start("stubs/standin/backend/data.json");
        ReflectionHelpers.setStaticField(Utility.class, "_instance", null);
        ReflectionHelpers.setStaticField(Custom.class, "_instance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.lanbevo.citypizza.CityPizza.com.squareup.picasso").close();
        Utility.mem().baseURL = server.baseUrl();
        Utility.mem().urlService = server.baseUrl() + "services/app.php";
        Utility.mem().baseURLimage = server.baseUrl() + "img/";
    }

    @After
    public void fermaHost() {
        server.stop();
    }

    /** Runs the main looper until cond holds, for at most 10 s (HTTP answers come on it). */
    public static void attendi(BooleanSupplier cond) {
        long fine = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > fine) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The started activity the app asked for, created as the system would. */
    public static <T extends Activity> T avvia(Class<T> cls) {
        attendi(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** MainActivity, once the chain's locations fill its grid. */
    public static MainActivity home() {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView gd = ma.findViewById(R.id.imageGridView1);
        attendi(() -> gd.getAdapter() != null && gd.getAdapter().getCount() > 0);
        return ma;
    }

    /** Taps the location at pos on the home grid and returns the menu it opens. */
    public static OrderActivity apriLocation(MainActivity ma, int pos) {
        GridView gd = ma.findViewById(R.id.imageGridView1);
        gd.performItemClick(gd.getAdapter().getView(pos, null, gd), pos, pos);
        OrderActivity oa = avvia(OrderActivity.class);
        attendi(() -> !Utility.mem().labels.isEmpty());
        return oa;
    }

    /** A product of the stand-in's menu for the location, as the menu screen loads it. */
    public Pietanza prodotto(String location, String code) throws Exception {
        JSONArray menu = server.data.getJSONArray("Locali").getJSONObject(Integer.parseInt(location) - 1).getJSONArray("Menu");
        for (int i = 0; i < menu.length(); i++) {
            if (menu.getJSONObject(i).getString("code").equals(code)) {
                Pietanza p = new Pietanza();
                p.loadData(menu, i);
                return p;
            }
        }
        throw new IllegalArgumentException(code);
    }

    /** Signs up on RegistratiActivity and returns the checkout it goes on to. */
    public static com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity registraEProcedi(Activity registrati) {
        ((EditText) registrati.findViewById(R.id.edtNome)).setText("Mario");
        ((EditText) registrati.findViewById(R.id.edtEmail)).setText("mario@example.org");
        ((EditText) registrati.findViewById(R.id.edtTelefono)).setText("3331234567");
        registrati.findViewById(R.id.bttRegistrati).performClick();
        return avvia(com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity.class);
    }
}
