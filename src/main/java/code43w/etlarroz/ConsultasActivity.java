/*
 * Fills and shows the list of the service's replies. onCreate checks READ_SMS. If it is granted,
 * importInbox copies matching inbox rows into the database at once. If not, the permission request
 * is answered later in onRequestPermissionsResult, which imports only on a grant. Both paths end
 * in loadMessages, so replies stored earlier appear even when SMS access is denied. The
 * shown/hidden state of each body lives on its SMSModel rather than on the row view, so every
 * loadMessages call starts with all bodies hidden.
 */
package code43w.etlarroz;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Imports the service's replies from the SMS inbox, then lists every stored reply, newest first.
 * A tap on a reply shows or hides its body.
 */
public class ConsultasActivity extends AppCompatActivity {
    /**
     * Only has to match between requestPermissions in onCreate and the check in
     * onRequestPermissionsResult; any other request code is ignored there.
     */
    private final int REQUEST_PERMISSION_READSMS=2000;
    ListView lvConsultas=null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultas);
        // Must be set before loadMessages can run, on either path, because loadMessages attaches
        // the adapter to this field.
        lvConsultas=(ListView)findViewById(R.id.lvConsultas);

        // Import runs before load, so replies read from the inbox just now are already in the
        // database when the list is built.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)==PackageManager.PERMISSION_GRANTED) {
            importInbox();
            loadMessages();
        }
        else ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.READ_SMS},REQUEST_PERMISSION_READSMS);
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==REQUEST_PERMISSION_READSMS) {
            // An empty grantResults, as when the request is cancelled, counts as a denial.
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                importInbox();
            else IoC.getMessageService(this).showWarning("Lo sentimos, se ha denegado el acceso a los mensajes.");
            // Runs whatever the answer, so a denied user still sees the replies stored before, for
            // example those fetched from the web service.
            loadMessages();
        }
    }
    /**
     * SMSModel stores each new reply and skips those already stored.
     */
    private void importInbox() {
        // The projection gives the address, date and body columns that SMSModel's cursor
        // constructor reads. The selection keeps only rows sent from R.string.sourceaddress, so
        // other senders' messages are never imported.
        Cursor sms=getContentResolver().query(Uri.parse("content://sms/inbox"),new String[] {"address","date","body"},
                "address=?",new String[] {getResources().getString(R.string.sourceaddress)},null);
        // A null cursor from the provider imports nothing and is not an error.
        if (sms!=null) {
            while (sms.moveToNext()) new SMSModel(this, sms);
            sms.close();
        }
    }
    private void loadMessages() {
        // A throwaway model does the load. Each call returns new SMSModel objects, which is why
        // expanded states reset.
        ArrayList<SMSModel> messages=new SMSModel(this).loadFromDataBase();
        final ArrayAdapter<SMSModel> adapter=new ArrayAdapter<SMSModel>(this, R.layout.item_consulta, messages) {
            @Override public View getView(int position, View view, ViewGroup parent) {
                // Reuses a recycled row view when given one; every field below is set each time,
                // so a recycled view never keeps another reply's text or visibility.
                if (view==null) view=getLayoutInflater().inflate(R.layout.item_consulta, parent, false);
                SMSModel x=getItem(position);
                ((TextView)view.findViewById(R.id.tvToken)).setText(x.getTokenInNaturalLanguage());
                ((TextView)view.findViewById(R.id.tvDate)).setText(x.getDate());
                ((TextView)view.findViewById(R.id.tvTime)).setText(x.getTime());
                TextView tvBody=(TextView)view.findViewById(R.id.tvBody);
                tvBody.setText(x.getBody());
                // Visibility comes from the model, not the view, because a recycled view may have
                // been showing a different position.
                tvBody.setVisibility(x.is_expanded() ? View.VISIBLE : View.GONE);
                return view;
            }
        };
        lvConsultas.setAdapter(adapter);
        lvConsultas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SMSModel x=adapter.getItem(position);
                // Flips the model's flag, so one tap shows the body and a second hides it.
                // notifyDataSetChanged makes the list call getView again, which applies the new
                // visibility.
                x.is_expanded(!x.is_expanded());
                adapter.notifyDataSetChanged();
            }
        });
    }
}
