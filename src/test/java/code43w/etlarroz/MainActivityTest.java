/*
 * Robolectric tests for MainActivity, launched through the package's launcher intent.
 * startWebService runs stubs/WebService.java in a separate JVM for the whole class, so Enviar
 * reaches a real HTTP server on port 8765. ask fills the form, ticks the chosen queries, presses
 * bEnviar and waits for the background request to finish. stored reads back what reached the
 * database. Toasts, dialogs, started intents, permission requests and sent SMS are read from
 * Robolectric shadows. The connectivity and location shadows let tests go offline or supply a GPS
 * fix.
 */
package code43w.etlarroz;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by every test in the class; kept so stopWebService can end the process.
     */
    private static Process webService;

    /** Starts the web-service stand-in as the README does, and waits until it listens. */
    @BeforeClass public static void startWebService() throws Exception {
        webService=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/WebService.java")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Polls by opening a socket every 100 ms, closing it at once. The attempt made when i
        // reaches 301 rethrows its error, so the class fails after about 30 seconds without a
        // listener.
        for (int i=0; ; i++) {
            try (Socket socket=new Socket("localhost",8765)) { return; }
            catch (Exception e) { if (i>300) throw e; Thread.sleep(100); }
        }
    }
    /**
     * Without this, the process outlives the tests and keeps port 8765 bound.
     */
    @AfterClass public static void stopWebService() { webService.destroy(); }

    private static ActivityController<MainActivity> launch() {
        // Resolves the intent from the manifest, and the assertion checks that MainActivity is the
        // launcher activity.
        Intent launcher=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("code43w.etlarroz");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // Returned before create, so a test can set up shadows, such as the GPS provider, before
        // the activity's onCreate runs.
        return Robolectric.buildActivity(MainActivity.class, launcher);
    }
    private static MainActivity start() { return launch().setup().get(); }

    private static void ask(MainActivity activity, int company, int... queries) {
        ((Spinner)activity.findViewById(R.id.spinner)).setSelection(company);
        ((EditText)activity.findViewById(R.id.etDia)).setText("15");
        ((EditText)activity.findViewById(R.id.etMes)).setText("3");
        ((EditText)activity.findViewById(R.id.etAno)).setText("2026");
        for (int query : queries) ((CheckBox)activity.findViewById(query)).setChecked(true);
        activity.findViewById(R.id.bEnviar).performClick();
        waitForReply(activity);
    }
    /** The web queries run on a background thread; their result comes back through the main looper. */
    private static void waitForReply(MainActivity activity) {
        // Runs the main-looper tasks already queued. The loop then sleeps 25 ms and runs them
        // again until bEnviar is visible again, up to 400 rounds or about 10 seconds. It returns
        // without failing, so a reply that never comes shows up in the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i=0; i<400 && activity.findViewById(R.id.bEnviar).getVisibility()!=View.VISIBLE; i++) {
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
    /**
     * A new model loads every stored row, so the tests see exactly what the activity wrote.
     */
    private static ArrayList<SMSModel> stored(Context context) { return new SMSModel(context).loadFromDataBase(); }

    @Test public void startShowsTheFormAndTheSplashThatClosesOnATapOrAfterThreeSeconds() {
        MainActivity activity=start();
        Spinner spinner=(Spinner)activity.findViewById(R.id.spinner);
        assertEquals(17, spinner.getCount());
        assertEquals("Todo", spinner.getItemAtPosition(0));
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoader).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bEnviar).getVisibility());

        // Besides the splash, the activity starts the location permission request, which has no component.
        Intent splash=shadowOf(activity).getNextStartedActivity();
        // The order of the two started intents is not fixed here, so the one without a component
        // is skipped whichever comes first.
        if (splash.getComponent()==null) splash=shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Two splash instances from the same intent: one is closed by a tap, the other by its
        // timer.
        SplashActivity tapped=Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        tapped.findViewById(R.id.mainlayout).performClick();
        assertTrue(tapped.isFinishing());
        SplashActivity waited=Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // After 2900 ms of looper time the splash is still open, and after 100 ms more it is
        // closing, which pins the timer at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2900));
        assertFalse(waited.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(waited.isFinishing());
    }

    @Test public void enviarStoresTheWebServiceReply() {
        MainActivity activity=start();
        ask(activity, 0, R.id.siembras);
        // The toast counts the messages added, one for one ticked query.
        assertEquals("Se adicionó 1 nuevo mensaje a la base de datos.", ShadowToast.getTextOfLatestToast());
        ArrayList<SMSModel> messages=stored(activity);
        assertEquals(1, messages.size());
        assertEquals("Siembras", messages.get(0).getTokenInNaturalLanguage());
        assertEquals("Sembrado: 180 ha de 1200 ha planificadas\nSembrado: 60 ha de 900 ha planificadas", messages.get(0).getBody());
    }

    @Test public void enviarWithNothingTickedAsksForAQuery() {
        MainActivity activity=start();
        ask(activity, 0);
        // With nothing ticked there is only a toast: no dialog is shown and nothing is stored.
        assertEquals("Seleccione alguna consulta.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(stored(activity).isEmpty());
    }

    @Test public void noReplyOffersTheDialogWhoseReintentarAsksAgain() {
        MainActivity activity=start();
        ConnectivityManager network=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the retry.
        android.net.NetworkInfo connected=network.getActiveNetworkInfo();
        // A null active network makes IDEApi.isConnected false, so the query does not reach the
        // server and the dialog is offered instead.
        shadowOf(network).setActiveNetworkInfo(null);
        ask(activity, 0, R.id.aviones);
        AlertDialog dialog=(AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Confirmación", ((TextView)dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("SMS", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Cerrar", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertTrue(stored(activity).isEmpty());

        shadowOf(network).setActiveNetworkInfo(connected);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForReply(activity);
        assertEquals("Se adicionó 1 nuevo mensaje a la base de datos.", ShadowToast.getTextOfLatestToast());
        assertEquals("Aviones", stored(activity).get(0).getTokenInNaturalLanguage());
    }

    @Test public void aFailedRequestGivesNoReply() {
        MainActivity activity=start();
        assertNull(new IDEApi(activity).get("desconocida", "0*15-3-2026"));
        assertTrue(stored(activity).isEmpty());
    }

    @Test public void smsAsksForPermissionsThenSendsOneMessagePerQuery() {
        MainActivity activity=start();
        // Offline, so Enviar opens the dialog, and its SMS button starts the text-message path.
        shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ask(activity, 2, R.id.siembras);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request=shadowOf(activity).getLastRequestedPermission();
        // The SMS path asks for both SEND_SMS and READ_PHONE_STATE in one request.
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf((Application)RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        int[] denied={PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // Only one of the two permissions is granted, and this is treated as a denial: a warning,
        // no new request and no message sent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("Lo sentimos, se ha denegado el acceso para enviar mensajes.", ShadowToast.getTextOfLatestToast());
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        shadowOf((Application)RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted={PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // With both granted, the queued query is sent as one SMS per ticked query.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals("5352000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The text carries company 2, the date and the query name between '*' separators.
        assertEquals("*eaig*2*15-3-2026*siembras*todo*mes*#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("Las consultas han sido enviadas.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void menuOpensConsultasAndSalirCloses() {
        MainActivity activity=start();
        RoboMenu menu=new RoboMenu(activity);
        // RoboMenu stands in for the real menu, so the inflated items can be found by id.
        activity.onCreateOptionsMenu(menu);
        assertEquals("Consultas", menu.findItem(R.id.consultas).getTitle().toString());
        assertEquals("Salir", menu.findItem(R.id.salir).getTitle().toString());
        // clickMenuItem goes through the activity's item-selection handler, as a real tap would.
        shadowOf(activity).clickMenuItem(R.id.consultas);
        assertEquals(ConsultasActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.salir);
        assertTrue(activity.isFinishing());
    }

    @Test public void aGpsFixFillsTheFieldsAndEnviarKeepsIt() {
        // Permission and an enabled GPS provider are both set before setup, so onCreate takes the
        // location path and keeps bEnviar hidden until a fix arrives.
        shadowOf((Application)RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller=launch();
        LocationManager gps=(LocationManager)controller.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity=controller.setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.bEnviar).getVisibility());

        Location fix=new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.61);
        fix.setLongitude(-83.2);
        // Delivers the fix to the listeners the activity registered, and idle runs the UI updates
        // they post.
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("22.61", ((TextView)activity.findViewById(R.id.etLatitude)).getText().toString());
        assertEquals("-83.2", ((TextView)activity.findViewById(R.id.etLongitude)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bEnviar).getVisibility());

        // After Enviar, a new activity with GPS turned off still shows the earlier coordinates and
        // a visible bEnviar, so the fix outlives the activity.
        ask(activity, 0);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity again=start();
        assertEquals("22.61", ((TextView)again.findViewById(R.id.etLatitude)).getText().toString());
        assertEquals("-83.2", ((TextView)again.findViewById(R.id.etLongitude)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.bEnviar).getVisibility());
    }

    @Test public void locationWarnsWhenTheGpsIsOffOrDenied() {
        MainActivity activity=start();
        ShadowActivity.PermissionsRequest request=shadowOf(activity).getLastRequestedPermission();
        // Without the location permission, start asks for fine and coarse location together.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Lo sentimos, se ha denegado el acceso al GPS.", ShadowToast.getTextOfLatestToast());

        shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A grant with the GPS provider disabled gives a different warning from a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Debe habilitar su GPS.", ShadowToast.getTextOfLatestToast());
    }
}
