/*
 * Checks SMSModel's parsing and storage through its text constructor, and its date and time text
 * through its cursor constructor. Each test reads the result back from the database or from the
 * model's getters.
 */
package code43w.etlarroz;

import android.content.Context;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SMSModelTest {
    private final Context context=RuntimeEnvironment.getApplication();

    @Test public void onlyRepliesToAKnownQueryAreStored() {
        // Empty text and an unknown query name both give id -1 and store nothing, as the empty
        // load that follows confirms.
        assertEquals(-1, new SMSModel(context, "").getId());
        assertEquals(-1, new SMSModel(context, "Consulta: cosechas de ayer\nCosechado: 210 ha").getId());
        assertTrue(new SMSModel(context).loadFromDataBase().isEmpty());
        // A known query is stored even with no lines after its header.
        assertEquals(0, new SMSModel(context, "Consulta: insumos").getId());

        // Header matching ignores case and accepts CRLF line ends. getToken keeps the case as
        // sent, while the stored body has its line ends turned into plain \n.
        SMSModel reply=new SMSModel(context, "CONSULTA: SIEMBRAS\r\nSembrado: 180 ha\r\nPlanificado: 1200 ha");
        assertEquals(0, reply.getId());
        assertEquals("SIEMBRAS", reply.getToken());
        SMSModel stored=new SMSModel(context).loadFromDataBase().get(0);
        assertEquals("Siembras", stored.getTokenInNaturalLanguage());
        assertEquals("Sembrado: 180 ha\nPlanificado: 1200 ha", stored.getBody());
    }

    @Test public void theDateNamesDayMonthAndYearAndTheTimeHasTwelveHours() {
        MatrixCursor inbox=new MatrixCursor(new String[] {"address","date","body"});
        inbox.addRow(new Object[] {"5352000000", ""+new GregorianCalendar(2026,11,15,15,45).getTimeInMillis(), "Consulta: ith\nITH: 0,72"});
        // The cursor constructor reads the current row, so the cursor must first be moved onto it.
        inbox.moveToFirst();
        SMSModel reply=new SMSModel(context, inbox);
        assertEquals("15 de Diciembre del 2026", reply.getDate());
        // 15:45 becomes 03:45:00 PM: a twelve-hour clock with a zero-padded hour and seconds.
        assertEquals("03:45:00 PM", reply.getTime());
    }
}
