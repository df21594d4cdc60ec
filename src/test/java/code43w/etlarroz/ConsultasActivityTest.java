package code43w.etlarroz;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsultasActivityTest {
    /** Stands in for Android's SMS provider: its inbox holds three replies of the service, one without a body, and one from another number. */
    public static class Inbox extends ContentProvider {
        /**
         * Each row follows the projection order address, date, body, with the date as epoch
         * milliseconds in a string. GregorianCalendar counts months from zero, so month argument 2
         * is March and 11 is December.
         */
        static final String[][] ROWS={
                {"5352000000", ""+new GregorianCalendar(2026,1,27,8,0).getTimeInMillis(), "Consulta: Insumos"},
                {"5352000000", ""+new GregorianCalendar(2026,2,1,10,30).getTimeInMillis(), "Consulta: Siembras\nSembrado: 180 ha\nPlanificado: 1200 ha"},
                {"5352000000", ""+new GregorianCalendar(2026,11,15,9,0).getTimeInMillis(), "Consulta: Compras\nArroz: 340 t"},
                {"5350000001", ""+new GregorianCalendar(2026,11,15,9,5).getTimeInMillis(), "Consulta: Aviones\nOtro número"}};
        @Override public boolean onCreate() { return true; }
        /**
         * Honours only the path and the first selection argument; the selection text and sortOrder
         * are ignored. Rows come back in array order, so the list's newest-first order must come
         * from the loading code. With the service's number, the fourth row is left out and three
         * rows remain.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Built on the requested projection, so the column names match what the activity and
            // SMSModel ask for.
            MatrixCursor inbox=new MatrixCursor(projection);
            for (String[] row : ROWS)
                if (uri.getPath().equals("/inbox") && row[0].equals(selectionArgs[0])) inbox.addRow(row);
            return inbox;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * Must run before any activity is built, so the content resolver already maps the sms
     * authority to Inbox when onCreate queries it.
     */
    @Before public void registerInbox() { Robolectric.setupContentProvider(Inbox.class, "sms"); }

    private static String text(View item, int id) { return ((TextView)item.findViewById(id)).getText().toString(); }

    @Test public void importsTheServiceRepliesOnceAndATapShowsTheBody() {
        // Granted before the activity is built, so onCreate takes the direct import path and never
        // asks for the permission.
        shadowOf((Application)RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        ConsultasActivity activity=Robolectric.buildActivity(ConsultasActivity.class).setup().get();
        ListView list=(ListView)activity.findViewById(R.id.lvConsultas);
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 holds the reply with the latest date, the last row of ROWS, which shows the
        // list is sorted newest first.
        assertEquals("Compras", text(list.getAdapter().getView(0, null, list), R.id.tvToken));
        View siembras=list.getAdapter().getView(1, null, list);
        assertEquals("Siembras", text(siembras, R.id.tvToken));
        assertEquals("1ro de Marzo del 2026", text(siembras, R.id.tvDate));
        // A 10:30 time prints on a twelve-hour clock with seconds and AM.
        assertEquals("10:30:00 AM", text(siembras, R.id.tvTime));
        // Every body starts hidden because new models are not expanded.
        assertEquals(View.GONE, siembras.findViewById(R.id.tvBody).getVisibility());

        // Runs the activity's OnItemClickListener. The old view is not redrawn in the test, so the
        // row is fetched again through getView to see the new visibility.
        list.performItemClick(siembras, 1, 1);
        siembras=list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, siembras.findViewById(R.id.tvBody).getVisibility());
        // The stored body is the reply without its first "Consulta:" line.
        assertEquals("Sembrado: 180 ha\nPlanificado: 1200 ha", text(siembras, R.id.tvBody));

        // A second activity imports the same three inbox rows again; the count stays at 3, showing
        // already stored replies are skipped.
        ConsultasActivity again=Robolectric.buildActivity(ConsultasActivity.class).setup().get();
        assertEquals(3, ((ListView)again.findViewById(R.id.lvConsultas)).getAdapter().getCount());
    }

    @Test public void withoutReadSmsItWarnsAndListsWhatIsStored() {
        // Stores a reply through the text constructor, the path IDEApi uses, before the activity
        // starts, so there is something to list without SMS access.
        new SMSModel(RuntimeEnvironment.getApplication(), "Consulta: ith\nITH: 0,72");
        ConsultasActivity activity=Robolectric.buildActivity(ConsultasActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request=shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS}, request.requestedPermissions);
        // Robolectric does not answer permission requests, so the test delivers the denial itself
        // with the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Lo sentimos, se ha denegado el acceso a los mensajes.", ShadowToast.getTextOfLatestToast());
        ListView list=(ListView)activity.findViewById(R.id.lvConsultas);
        // Only the directly stored reply is listed, since the denial prevented any import.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ITH", text(list.getAdapter().getView(0, null, list), R.id.tvToken));
    }
}
