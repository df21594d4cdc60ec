/*
 * Lets the user pick an enterprise, a date and query categories, fetches the matching reports, and
 * keeps a GPS position on screen and in default shared preferences. sendSms saves the shown
 * position and calls callApiEngine. That method runs a background task that asks IDEApi once per
 * checked token and counts the replies whose SMSModel id shows they were stored. If none are
 * counted, confirmSmsEngine offers a retry or callSmsEngine, which sends one text message per
 * checked box. Permission results re-run the action that asked for them, and work in progress is
 * shown by hiding bEnviar and showing pbLoader.
 */
package code43w.etlarroz;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// Para mayor información sobre las direcciones de tokens
// del WebService, verificar el archivo strings.xml.
public class MainActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate so the anonymous location listener and timeout handler can call back
     * into the activity; it is null before onCreate.
     */
    MainActivity context=null;
    TextView etLatitude=null;
    TextView etLongitude=null;
    Button bEnviar=null;
    ProgressBar pbLoader=null;
    CheckBox aviones=null;
    CheckBox compras=null;
    CheckBox cosechas=null;
    CheckBox entregas_molinos=null;
    CheckBox insumos=null;
    CheckBox ith=null;
    CheckBox siembras=null;
    CheckBox maquinas_cosechadoras=null;
    CheckBox mincin=null;
    CheckBox mincin_udecam=null;
    CheckBox polvo_cabecillas=null;
    CheckBox secaderos_molinos=null;
    CheckBox ubicacion=null;
    EditText etDia=null;
    EditText etMes=null;
    EditText etAno=null;
    Spinner spEmpresa=null;

    /**
     * These request codes are passed to ActivityCompat.requestPermissions, and
     * onRequestPermissionsResult tells the two flows apart by them, so they must stay distinct.
     */
    private final int REQUEST_PERMISSION_LOCATION=1000;
    private final int REQUEST_PERMISSION_SENDSMS=3000;
    /**
     * Each requestLocation that starts a fix makes a new Timer, and closeLocationProviders cancels
     * it. Both paths that reach that method run only after the timer exists.
     */
    Timer timer=null;
    LocationManager gps=null;
    /**
     * Holds the last fix from the listener; requestLocation sets it back to null while a fix is
     * pending.
     */
    Location location=null;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        spEmpresa=(Spinner)findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"Todo","Los Palacios","José Martí","Mayabeque","Matanzas","Aguada","E. Córdova","Sur del Jibaro","M. Gómez","Ruta invasora","Las Tunas","Holguín","J.M.Capote","Echenique","Sto. de Cuba","Guantánamo","I. de la Juventud"});
        spEmpresa.setAdapter(adapter);

        bEnviar=(Button)findViewById(R.id.bEnviar);
        pbLoader=(ProgressBar)findViewById(R.id.pbLoader);
        aviones=(CheckBox)findViewById(R.id.aviones);
        compras=(CheckBox)findViewById(R.id.compras);
        cosechas=(CheckBox)findViewById(R.id.cosechas);
        entregas_molinos=(CheckBox)findViewById(R.id.entregas_molinos);
        insumos=(CheckBox)findViewById(R.id.insumos);
        ith=(CheckBox)findViewById(R.id.ith);
        maquinas_cosechadoras=(CheckBox)findViewById(R.id.maquinas_cosechadoras);
        mincin=(CheckBox)findViewById(R.id.mincin);
        mincin_udecam=(CheckBox)findViewById(R.id.mincin_udecam);
        polvo_cabecillas=(CheckBox)findViewById(R.id.polvo_cabecillas);
        secaderos_molinos=(CheckBox)findViewById(R.id.secaderos_molinos);
        ubicacion=(CheckBox)findViewById(R.id.ubicacion);
        siembras=(CheckBox)findViewById(R.id.siembras);
        etDia=(EditText)findViewById(R.id.etDia);
        etMes=(EditText)findViewById(R.id.etMes);
        etAno=(EditText)findViewById(R.id.etAno);
        etLatitude=(TextView)findViewById(R.id.etLatitude);
        etLongitude=(TextView)findViewById(R.id.etLongitude);

        // At app start, not on a recreation, the splash screen opens on top of this activity after
        // the views are bound, and the user returns here when it finishes.
        Intent splash=new Intent(this, SplashActivity.class);
        if (savedInstanceState==null) startActivity(splash);

        this.context=this;
        // The location manager must exist before loadLocationData, which may call requestLocation
        // at once.
        gps=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        loadLocationData();
    }


    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.consultas:
                Intent consultas=new Intent(this,ConsultasActivity.class);
                startActivity(consultas);
                break;
            case R.id.salir:
                this.finish();
                break;
        }
        // Handled items still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs on the Timer's own background thread, so instead of touching views it posts message 1
     * to timerHandler.
     */
    private class locationTimeoutTask extends TimerTask {
        @Override public void run() {
            try { timerHandler.obtainMessage(1).sendToTarget(); }
            catch (SecurityException e) { timerHandler.obtainMessage(1).sendToTarget(); }
        }
    }
    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * change views. It ignores the message code and treats any message as the five-minute timeout.
     */
    public Handler timerHandler=new Handler() {
        @Override public void handleMessage(Message msg) {
            context.closeLocationProviders();
            IoC.getMessageService(context).showWarning("Lo sentimos, no se ha podido obtener su ubicación actual.");
        }
    };
    /**
     * Either fine or coarse location is enough to try a fix.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED ||
               ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Both SEND_SMS and READ_PHONE_STATE are required, matching the pair that callSmsEngine
     * requests.
     */
    private boolean hasSendSMSPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)==PackageManager.PERMISSION_GRANTED &&
               ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Only the first result is checked for location, where either permission is enough. The SMS
     * request is checked with hasSendSMSPermission, the same test that callSmsEngine makes, so a
     * partial grant warns instead of asking again. On a grant, the action that asked for the
     * permission runs again.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==REQUEST_PERMISSION_LOCATION) {
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                requestLocation();
            else IoC.getMessageService(this).showWarning("Lo sentimos, se ha denegado el acceso al GPS.");
        }
        else if (requestCode==REQUEST_PERMISSION_SENDSMS) {
            if (hasSendSMSPermission())
                callSmsEngine();
            else IoC.getMessageService(this).showWarning("Lo sentimos, se ha denegado el acceso para enviar mensajes.");
        }
    }
    private void closeLocationProviders() {
        // Cancelling the timer keeps the timeout warning from firing after a fix, and removing the
        // listener stops a late fix after a timeout. The button then comes back in place of the
        // progress bar.
        timer.cancel();
        gps.removeUpdates(locationListener);
        bEnviar.setVisibility(View.VISIBLE);
        pbLoader.setVisibility(View.GONE);
    }
    private void fillLocationData() {
        // Requires location to be set; the listener assigns it just before this call.
        etLatitude.setText(String.valueOf(location.getLatitude()));
        etLongitude.setText(String.valueOf(location.getLongitude()));
    }
    /**
     * Shows the saved location, or starts a fix when none is saved.
     */
    private void loadLocationData() {
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
        etLatitude.setText(preferences.getString("latitude",""));
        etLongitude.setText(preferences.getString("longitude",""));
        // Only latitude is tested. It is empty when nothing was saved or when an earlier
        // requestLocation cleared it, and in that case a fix starts. Without permission, both fine
        // and coarse are requested, and the result handler calls requestLocation on a grant.
        if (etLatitude.getText().length()==0) {
            if (hasLocationPermission()) requestLocation();
            else ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_PERMISSION_LOCATION);
        }
    }
    private void saveLocationData() {
        // Stores whatever the two views show, even empty text. A fix is persisted only here, when
        // the user sends a query.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("latitude",etLatitude.getText().toString())
                .putString("longitude",etLongitude.getText().toString()).apply();
    }
    private void removeLocationData() {
        // Both stored values are cleared before a fix, so a timed-out, refused or disabled-GPS
        // attempt leaves nothing saved and the next loadLocationData tries again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("latitude").remove("longitude").apply();
        etLatitude.setText("");
        etLongitude.setText("");
    }
    private void requestLocation() {
        try {
            // The old position is wiped even when GPS turns out to be off below.
            removeLocationData();
            location=null;
            boolean gps_enabled=gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled)
                IoC.getMessageService(this).showWarning("Debe habilitar su GPS.");
            else {
                bEnviar.setVisibility(View.GONE);
                pbLoader.setVisibility(View.VISIBLE);
                timer=new Timer();
                // 5*60*1000 = 300000 ms, five minutes, before locationTimeoutTask gives up.
                timer.schedule(new locationTimeoutTask(),5*60*1000);
                // Asks for one GPS fix only. With a null looper, the callback arrives on the
                // calling thread's looper, here the main thread.
                gps.requestSingleUpdate(LocationManager.GPS_PROVIDER,locationListener,null);
            }
        }
        catch(SecurityException e) {
            // Raised when location permission is missing at the time the provider is queried or
            // the update is requested.
            IoC.getMessageService(this).showWarning("Lo sentimos, no se ha podido obtener su ubicación actual.");
        }
    }
    private final LocationListener locationListener=new LocationListener() {
        // Closing first stops the timer so no timeout message follows a valid fix; only then is
        // the fix stored and shown.
        public void onLocationChanged(Location loc) {
            context.closeLocationProviders();
            context.location=loc;
            context.fillLocationData();
        }
        public void onProviderDisabled(String provider) { }
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };


    private void sendSMS(String token) {
            String selec= spEmpresa.getSelectedItem().toString();
            String fecha=etDia.getText().toString()+"-"+etMes.getText().toString()+"-"+etAno.getText().toString();

        if(selec.isEmpty()) IoC.getMessageService(this).showError("Debe seleccionar un empresa.");
        else {
            int id_empresa=spEmpresa.getSelectedItemPosition();
            try {
                String turno="todo";
                String mes="mes";
                String strMessage="*eaig*"+id_empresa+"*"+fecha+"*"+token+"*"+turno+"*"+mes+"*#";
                SmsManager sms=SmsManager.getDefault();
                // Sent to the number in the sourceaddress resource with no sent or delivery
                // intents, so only exceptions thrown by this call are reported.
                sms.sendTextMessage(getResources().getString(R.string.sourceaddress), null, strMessage, null, null);
            }
            catch(Exception e) { IoC.getMessageService(this).showError("Lo sentimos, no hemos podido enviar las consultas."); }
        }
    }
    private void callApiEngine() {
        // Tokens are collected in checkbox order. The list is final so the background task can
        // read it.
        final ArrayList<String> tokens=new ArrayList<String>();
        if (aviones.isChecked()) tokens.add(getResources().getString(R.string.aviones_token));
        if (compras.isChecked()) tokens.add(getResources().getString(R.string.compras_token));
        if (cosechas.isChecked()) tokens.add(getResources().getString(R.string.cosechas_token));
        if (entregas_molinos.isChecked()) tokens.add(getResources().getString(R.string.entregas_molinos_token));
        if (insumos.isChecked()) tokens.add(getResources().getString(R.string.insumos_token));
        if (ith.isChecked()) tokens.add(getResources().getString(R.string.ith_token));
        if (maquinas_cosechadoras.isChecked()) tokens.add(getResources().getString(R.string.maquinas_cosechadoras_token));
        if (mincin.isChecked()) tokens.add(getResources().getString(R.string.mincin_token));
        if (mincin_udecam.isChecked()) tokens.add(getResources().getString(R.string.mincin_udecam_token));
        if (polvo_cabecillas.isChecked()) tokens.add(getResources().getString(R.string.polvo_cabecillas_token));
        if (siembras.isChecked()) tokens.add(getResources().getString(R.string.siembras_token));
        if (secaderos_molinos.isChecked()) tokens.add(getResources().getString(R.string.secaderos_molinos_token));
        if (ubicacion.isChecked()) tokens.add(getResources().getString(R.string.ubicacion_token));

        // With nothing checked, no request is made and the busy indicator is never shown.
        if (tokens.isEmpty()) IoC.getMessageService(this).showNotification("Seleccione alguna consulta.");
        else {
                bEnviar.setVisibility(View.GONE);
                pbLoader.setVisibility(View.VISIBLE);
                // The position as text, e.g. "3"; each request gets "3*" followed by the dashed
                // date.
                final String selec= ""+spEmpresa.getSelectedItemPosition();
                final String fecha=etDia.getText().toString()+"-"+etMes.getText().toString()+"-"+etAno.getText().toString();

            final MainActivity activity=this;
            new AsyncTask<Void,Void,ArrayList<SMSModel>>() {
                @Override protected ArrayList<SMSModel> doInBackground(Void... params) {
                    // Runs off the main thread, so it touches no views. With no connection it
                    // returns an empty list, which becomes zero replies below.
                    IDEApi api=new IDEApi(activity);
                    ArrayList<SMSModel> models=new ArrayList<>();
                    if (api.isConnected())
                        for (String token : tokens)
                            models.add(api.get(token, selec+"*"+fecha));
                    return models;
                }
                @Override protected void onPostExecute(ArrayList<SMSModel> models) {
                    int count_responses=0;
                    for (SMSModel x : models)
                        if (x!=null && x.getId()!=-1) count_responses++;

                    bEnviar.setVisibility(View.VISIBLE);
                    pbLoader.setVisibility(View.GONE);
                    // Zero counted replies opens the fallback dialog. For example, three tokens
                    // with two stored replies give "Se adicionaron 2 nuevos mensajes".
                    if (count_responses==0) {
                        activity.confirmSmsEngine();
                    }
                    else if (count_responses==1) IoC.getMessageService(activity).showNotification("Se adicionó 1 nuevo mensaje a la base de datos.");
                    else IoC.getMessageService(activity).showNotification("Se adicionaron " + String.valueOf(count_responses) + " nuevos mensajes a la base de datos.");
                }
            }.execute();


        }
    }
    private void confirmSmsEngine() {
        final MainActivity activity=this;
        new AlertDialog.Builder(this).setIcon(R.mipmap.icon)
                .setTitle("Confirmación")
                .setMessage("No se obtuvo ninguna respuesta del servicio web. Por favor, verifique su conexión de red o seleccione algunas de las opciones de esta ventana.")
                .setCancelable(true)
                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    // Retry re-reads the current checkboxes and runs the whole web-service round
                    // again.
                    public void onClick(DialogInterface dialog, int whichButton) { activity.callApiEngine(); dialog.dismiss(); }
                }).setNegativeButton("SMS", new DialogInterface.OnClickListener() {
            // This may first ask for permissions; on a grant, onRequestPermissionsResult calls
            // callSmsEngine again.
            public void onClick(DialogInterface dialog, int whichButton) { activity.callSmsEngine(); dialog.dismiss(); }
        }).setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
        }).show();
    }
    private void callSmsEngine() {
        // Without both permissions it only requests them and returns; sending resumes from
        // onRequestPermissionsResult.
        if (!hasSendSMSPermission())
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.SEND_SMS,Manifest.permission.READ_PHONE_STATE},REQUEST_PERMISSION_SENDSMS);
        else {
            bEnviar.setVisibility(View.GONE);
            pbLoader.setVisibility(View.VISIBLE);
            // Sends one text message per checked box, one after another on the main thread.
            // sendSMS reports each failure without stopping the rest.
            if (aviones.isChecked()) sendSMS(getResources().getString(R.string.aviones_token));
            if (compras.isChecked()) sendSMS(getResources().getString(R.string.compras_token));
            if (cosechas.isChecked()) sendSMS(getResources().getString(R.string.cosechas_token));
            if (entregas_molinos.isChecked()) sendSMS(getResources().getString(R.string.entregas_molinos_token));
            if (insumos.isChecked()) sendSMS(getResources().getString(R.string.insumos_token));
            if (ith.isChecked()) sendSMS(getResources().getString(R.string.ith_token));
            if (maquinas_cosechadoras.isChecked()) sendSMS(getResources().getString(R.string.maquinas_cosechadoras_token));
            if (mincin.isChecked()) sendSMS(getResources().getString(R.string.mincin_token));
            if (mincin_udecam.isChecked()) sendSMS(getResources().getString(R.string.mincin_udecam_token));
            if (polvo_cabecillas.isChecked()) sendSMS(getResources().getString(R.string.polvo_cabecillas_token));
            if (secaderos_molinos.isChecked()) sendSMS(getResources().getString(R.string.secaderos_molinos_token));
            if (siembras.isChecked()) sendSMS(getResources().getString(R.string.siembras_token));
            if (ubicacion.isChecked()) sendSMS(getResources().getString(R.string.ubicacion_token));
            IoC.getMessageService(this).showNotification("Las consultas han sido enviadas.");
            bEnviar.setVisibility(View.VISIBLE);
            pbLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View, as a layout click handler does. Despite its name, it first saves the shown
     * position and tries the web service; text messages are sent only through the fallback dialog.
     */
    public void sendSms(View view) {
        if (spEmpresa.getSelectedItem().toString().length()==0) IoC.getMessageService(this).showWarning("Debe seleccionar una empresa");
        else {
            saveLocationData();
            callApiEngine();
        }
    }
}
