/*
 * Checks the home screen and what opening a location sets up, using the fixture in server.data,
 * which each test edits before the screen loads. The home grid gets one cell per location of the
 * chain; tapping a cell stores that location's data in Utility.mem(), or for an inactive one shows
 * an info dialog and opens nothing. Further tests cover the generated view bindings, the Custom
 * hooks for fonts, dialogs and sizes, the checkout reached after registration, and the coupon rows
 * built by CouponListAdapter.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.GiftCard.Admin.CouponListAdapter;
import com.lanbevo.citypizza.CityPizza.Model.Coupon;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.TypefaceSpan;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;
import com.lanbevo.citypizza.CityPizza.databinding.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

public class HomeTest extends AppTestBase {

    /**
     * Reads the Italian text for a label key from the fixture, so assertions follow the fixture
     * rather than fixed strings.
     */
    private String lbl(String key) throws Exception {
        return server.data.getJSONObject("Etichette").getJSONObject("it").getString(key);
    }

    /**
     * Returns the fixture's own location object, so put() on it changes what the app loads.
     */
    private JSONObject loc(int i) throws Exception {
        return server.data.getJSONArray("Locali").getJSONObject(i);
    }

    @Test
    public void homeShowsLabelAndOneCellPerLocation() throws Exception {
        // The edit and the added third location must be in place before home() so the grid is
        // built from them; the copy of location 0 takes a new id, name and cover.
        loc(1).put("Name", "Kytchen Porto");
        JSONObject terza = new JSONObject(loc(0).toString()).put("IDLocation", "3").put("Name", "Kytchen Lago")
                .put("ImageCopertina", "kytchen/lago.jpg");
        server.data.getJSONArray("Locali").put(terza);
        MainActivity ma = home();
        // Binding the first child of the content view succeeds only if it holds the custom home
        // layout's views; bind throws otherwise, as bindingsBindTheirLayouts shows.
        assertNotNull(FragmentCustomHomeBinding.bind(((ViewGroup) ma.findViewById(android.R.id.content)).getChildAt(0)));
        assertEquals(lbl("COMEAGIRE"), ((TextView) ma.findViewById(R.id.infoAgire)).getText().toString());
        GridView gd = ma.findViewById(R.id.imageGridView1);
        assertEquals(3, gd.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            Location l = (Location) gd.getAdapter().getItem(i);
            assertEquals(loc(i).getString("Name"), l.name);
            // The cover URL is the fixture's relative path prefixed with
            // Utility.mem().baseURLimage.
            assertEquals(Utility.mem().baseURLimage + loc(i).getString("ImageCopertina"), l.ImageCopertina);
            assertNotNull(gd.getAdapter().getView(i, null, gd).findViewById(R.id.imgBanner));
        }
        // The rename of location 1 also shows in the shared Utility.mem().locs list.
        assertEquals("Kytchen Porto", Utility.mem().locs.get(1).name);
        // Picasso hands its pictures over after a delay: advance the clock, not only idle
        ImageView cover = gd.getChildAt(0).findViewById(R.id.imgBanner), logo = ma.findViewById(R.id.imgLogo);
        // Each poll moves the main looper clock by 200 ms so delayed image deliveries run; both
        // the first cover and the logo must be set.
        attendi(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return cover.getDrawable() != null && logo.getDrawable() != null;
        });
    }

    @Test
    public void chainWithoutLocationsHidesTheGrid() throws Exception {
        JSONArray all = server.data.getJSONArray("Locali");
        // Marking every location with another chain leaves this chain with none.
        for (int i = 0; i < all.length(); i++) all.getJSONObject(i).put("Catena", "ALTRA");
        // MainActivity is built directly here; after waiting, the grid is GONE while the info
        // label still shows.
        MainActivity ma = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView gd = ma.findViewById(R.id.imageGridView1);
        attendi(() -> gd.getVisibility() == View.GONE);
        assertEquals(lbl("COMEAGIRE"), ((TextView) ma.findViewById(R.id.infoAgire)).getText().toString());
    }

    @Test
    public void tapOpensTheLocation() throws Exception {
        // Location 0 offers only English and its own background colour; opening it switches the
        // language from it to en.
        loc(0).put("Lingue", new JSONArray("[\"en\"]")).put("ColorBg", "#ABCDEF");
        MainActivity ma = home();
        assertEquals("it", Utility.mem().lang);
        apriLocation(ma, 0);
        // The LATITUDINE key appears only once the location's labels are loaded, after the tap has
        // returned.
        attendi(() -> Utility.mem().labels.containsKey("LATITUDINE"));
        Utility u = Utility.mem();
        assertEquals("1", u.location);
        assertEquals("Kytchen Centro", u.locationName);
        assertEquals("Kytchen Centro", ma.getTitle().toString());
        assertEquals("#ABCDEF", u.ColorBg);
        assertEquals("#9E9E9E", u.ColorDisabledBtn);
        // The two delivery points are parsed with name and price; Periferia at 3,50 matches the
        // second row of the city list in DeliveryTest.
        assertEquals(2, u.punticonsegna.size());
        assertEquals("Periferia", u.punticonsegna.get(1).nome);
        assertEquals(3.5, u.punticonsegna.get(1).prezzo, 0);
        assertEquals(Arrays.asList("RICHIEDIFATTURA", "VARIAZIONIMULTIPLE"), u.moduli);
        assertEquals("en", u.lang);
        // After the switch, getLbl returns the English text for the same key.
        assertEquals("Choose a restaurant and order", u.getLbl("COMEAGIRE"));
        assertEquals("TAKEAWAY", u.currentOrderType);
    }

    @Test
    public void inactiveLocationShowsInfoAndNoMenu() throws Exception {
        MainActivity ma = home();
        GridView gd = ma.findViewById(R.id.imageGridView1);
        // Index 1 of the fixture is inactive: the tap records location 2, shows the info text and
        // starts no activity.
        gd.performItemClick(gd.getAdapter().getView(1, null, gd), 1, 1);
        attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lbl("TESTOINFOHOMENONATTIVO"), shadowOf(d).getMessage().toString());
        assertEquals("2", Utility.mem().location);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void bindingsBindTheirLayouts() {
        LayoutInflater inf = LayoutInflater.from(RuntimeEnvironment.getApplication());
        FragmentCustomHomeBinding h = FragmentCustomHomeBinding.inflate(inf);
        FragmentStoriesAxonBinding a = FragmentStoriesAxonBinding.inflate(inf);
        FragmentStoriesCashmaticBinding c = FragmentStoriesCashmaticBinding.inflate(inf);
        PietanzeListLayoutBinding p = PietanzeListLayoutBinding.inflate(inf);
        // Every binding's root is a ConstraintLayout and each listed view field is set.
        for (ViewBinding b : new ViewBinding[]{h, a, c, p}) assertTrue(b.getRoot() instanceof ConstraintLayout);
        for (View v : new View[]{h.imageGridView1, h.infoAgire, h.imgLogo, h.viewSep, a.txtAction, a.viewStart,
                c.progressBar, c.txtTocca, p.txtPrice, p.viewSelected}) assertNotNull(v);
        ((ViewGroup) h.infoAgire.getParent()).removeView(h.infoAgire);
        try {
            FragmentCustomHomeBinding.bind(h.getRoot());
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("id/infoAgire"));
        }
        try {
            // An empty FrameLayout has none of the views; the message names imgCoverSez.
            PietanzeListLayoutBinding.bind(new FrameLayout(RuntimeEnvironment.getApplication()));
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("id/imgCoverSez"));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void customHooks() {
        MainActivity ma = home();
        Custom c = Custom.mem();
        // A font that exists loads; an unknown name throws a RuntimeException.
        assertNotNull(c.getFont("Poppins-SemiBold"));
        try {
            c.getFont("Manca");
            fail();
        } catch (RuntimeException expected) {
        }
        Spannable s = c.getCustomFont("Ciao", true);
        // The font span covers all four characters of the text, 0 to 4.
        TypefaceSpan[] spans = s.getSpans(0, 4, TypefaceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, s.getSpanStart(spans[0]));
        assertEquals(4, s.getSpanEnd(spans[0]));
        LinearLayout l = new LinearLayout(ma);
        l.setId(View.generateViewId());
        // skinDialog shows the dialog at once with the given view inside it.
        Dialog d = c.skinDialog(l);
        assertTrue(d.isShowing());
        assertSame(d, ShadowDialog.getLatestDialog());
        assertSame(l, d.findViewById(l.getId()));
        ImageView iv = new ImageView(ma);
        iv.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
        c.customCoverDetail(iv);
        // The height becomes half the 1920 px screen height minus 110: 960 - 110 = 850, replacing
        // the 10 set before.
        assertEquals(1920 / 2 - 110, iv.getLayoutParams().height);
        TextView t = new TextView(ma);
        // This call centres the text and makes it white.
        c.setFontTextSezione(iv, t, true, 80);
        // raw: without supportsRtl in the manifest the resolved value is always GRAVITY
        assertEquals(View.TEXT_ALIGNMENT_CENTER, (int) ReflectionHelpers.callInstanceMethod(t, "getRawTextAlignment"));
        assertEquals(Color.WHITE, t.getCurrentTextColor());
        // HOME maps to the custom home layout while CART gets -1.
        assertEquals(R.layout.fragment_custom_home, c.getCustomFragment("HOME"));
        assertEquals(-1, c.getCustomFragment("CART"));
    }

    @Test
    public void checkoutHidesCityButton() {
        MainActivity ma = home();
        // The cart button leads to registration, and registraEProcedi carries on to the checkout.
        apriLocation(ma, 0).findViewById(R.id.bttCarrello).performClick();
        LastStepCartActivity cart = registraEProcedi(avvia(RegistratiActivity.class));
        // The city button is hidden and has no click listener, so it cannot open the city list.
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.bttSelCitta).getVisibility());
        assertFalse(cart.findViewById(R.id.bttSelCitta).hasOnClickListeners());
    }

    @Test
    public void couponRows() throws Exception {
        home();
        // Row 0 with state A shows the GIFTCARDDARISCATTARE label in #007cad and hides the
        // redemption date; row 1 with state R shows the date.
        Coupon a = coupon("A", "PERC", "10"), b = coupon("R", "EURO", "5"), o = coupon("R", "OMAG", "1");
        CouponListAdapter ad = new CouponListAdapter(Utility.mem().ma, Arrays.asList(a, b, o), R.layout.coupon_list_layout);
        ListView lv = new ListView(Utility.mem().ma);
        View r0 = ad.getView(0, null, lv), r1 = ad.getView(1, null, lv), r2 = ad.getView(2, null, lv);
        TextView stato = r0.findViewById(R.id.statoCoup);
        assertEquals(lbl("GIFTCARDDARISCATTARE"), stato.getText().toString());
        assertEquals(Color.parseColor("#007cad"), stato.getCurrentTextColor());
        assertEquals(View.INVISIBLE, r0.findViewById(R.id.dataRiscattoCoup).getVisibility());
        // PERC appends " %" to the value, EURO " €", and OMAG shows OMAGGIO with no value.
        assertEquals(lbl("VALORECOUP") + "10 %", text(r0, R.id.valoreCoup));
        assertEquals(lbl("VALORECOUP") + "5 €", text(r1, R.id.valoreCoup));
        assertEquals("OMAGGIO", text(r2, R.id.valoreCoup));
        // The expiry is the label, then the days value, then giorni with no space.
        assertEquals(lbl("SCADENZAGIORNI") + "30giorni", text(r0, R.id.scadenzaGiorni));
        assertEquals(View.VISIBLE, r1.findViewById(R.id.dataRiscattoCoup).getVisibility());
        assertEquals(lbl("DATARISCATTOCOUP") + "01/02/2026", text(r1, R.id.dataRiscattoCoup));
        assertEquals(lbl("IDCOUPON") + "GC7", text(r1, R.id.idgcCoupon));
    }

    /**
     * Each coupon gets the same id, expiry and redemption date, so rows differ only by state, type
     * and value.
     */
    private static Coupon coupon(String stato, String tipo, String valore) {
        Coupon c = new Coupon();
        c.IDGiftcardCoupon = "GC7";
        c.stato = stato;
        c.tipo = tipo;
        c.valore = valore;
        c.scadenza = "30";
        c.dataRiscattoIT = "01/02/2026";
        return c;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
