/*
 * Turns an incoming report, either a text-message row from a Cursor or a web-service string, into
 * a stored row of the sms table, and reads those rows back for display. Both parsing constructors
 * take the first line as the token and keep the message only if the token is one of thirteen known
 * ones and its code is not yet stored. They then strip the token line, format the date and insert
 * the row. The id tells callers the outcome: -1 when nothing was stored, 0 when the constructor
 * saved it, and the table id for rows loaded by loadFromDataBase.
 */
package code43w.etlarroz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;

public class SMSModel {

    private int id=0;
    private String code="";
    private String token="";
    private String address="";
    /**
     * Epoch milliseconds as text; processDateTime derives date and time from it.
     */
    private String datetime="";
    private String date="";
    private String time="";
    private String body="";
    /**
     * A display flag only; it is never written to the table.
     */
    private boolean is_expanded=false;
    private Context contex;

    /**
     * A plain instance, used by loadFromDataBase for each row and as a handle to call it; id keeps
     * its default of 0.
     */
    public SMSModel(Context contex) { this.contex=contex; }
    public SMSModel(Context contex, Cursor sms) {
        this.contex=contex;
        // Stays -1 unless the message passes every check below.
        id=-1;
        body=sms.getString(sms.getColumnIndex("body"));
        if (!body.equals("")) {
            String[] bodylines=body.split("\\r?\\n");
            // The token line is lower-cased with the "consulta: " prefix dropped, so "Consulta:
            // ABC" becomes "abc"; getToken upper-cases it again.
            token=bodylines[0].toLowerCase().replace("consulta: ","");
            if (isValidToken()) {
                // The sender plus the message's date column form the duplicate key, so the same
                // message read twice is stored once.
                code = sms.getString(sms.getColumnIndex("address")) + "-" + sms.getString(sms.getColumnIndex("date"));
                if (!existsInDataBase()) {
                    id=0;
                    address = sms.getString(sms.getColumnIndex("address"));
                    datetime = sms.getString(sms.getColumnIndex("date"));
                    processDateTime();
                    // The first line was the token line; a reply without further lines has an empty body.
                    body = bodylines.length>1 ? bodylines[1] : "";
                    // The remaining lines are rejoined with "\n", so CRLF endings come back as LF.
                    // split also drops trailing empty lines.
                    for (int i = 2; i < bodylines.length; i++) body += "\n" + bodylines[i];
                    save();
                }
            }
        }
    }
    public SMSModel(Context contex, String message) {
        this.contex=contex;
        id=-1;
        body=message;
        if (!body.equals("")) {
            String[] bodylines=body.split("\\r?\\n");
            token=bodylines[0].toLowerCase().replace("consulta: ","");
            if (isValidToken()) {
                // Web replies have no sender or timestamp of their own, so address is "web", the
                // time is now, and the code is "web-" plus the current milliseconds.
                address="web";
                datetime=String.valueOf(System.currentTimeMillis());
                code=address+"-"+datetime;

                if (!existsInDataBase()) {
                    id=0;
                    processDateTime();
                    body = bodylines.length>1 ? bodylines[1] : "";
                    for (int i = 2; i < bodylines.length; i++) body += "\n" + bodylines[i];
                    save();
                }
            }
        }
    }



    private boolean existsInDataBase() {
        boolean result=false;
        SQLite dbconnection=new SQLite(contex);
        SQLiteDatabase database=dbconnection.connect();

        // Counts rows with this code through a bound parameter; any count above zero means a
        // duplicate.
        Cursor record=database.rawQuery("select count(*) AS cantidad from sms where code=?",new String[]{code},null);
        if (record.moveToFirst()) {
            int cantidad=record.getInt(record.getColumnIndex("cantidad"));
            result=(cantidad>0);
        }
        record.close();
        database.close();
        dbconnection.close();

        return result;
    }
    private void save() {
        SQLite dbconnection=new SQLite(contex);
        SQLiteDatabase database=dbconnection.connect();

        ContentValues row=new ContentValues();
        row.put("code",code);
        row.put("token",token);
        row.put("address",address);
        row.put("datetime",datetime);
        row.put("body",body);
        // id stays 0 here; the id the table assigns is seen only through loadFromDataBase.
        database.insert("sms","",row);

        database.close();
        dbconnection.close();
    }
    public ArrayList<SMSModel> loadFromDataBase() {
        ArrayList<SMSModel> messages=new ArrayList<>();
        SQLite dbconnection=new SQLite(contex);
        SQLiteDatabase database=dbconnection.connect();

        // Returns the newest rows first, by id; an empty table gives an empty list.
        Cursor record=database.rawQuery("select * from sms order by id desc",null,null);
        if (record.moveToFirst()) {
            do {
                SMSModel x=new SMSModel(contex);
                x.id=record.getInt(record.getColumnIndex("id"));
                x.code=record.getString(record.getColumnIndex("code"));
                x.token=record.getString(record.getColumnIndex("token"));
                x.address=record.getString(record.getColumnIndex("address"));
                x.datetime=record.getString(record.getColumnIndex("datetime"));
                x.body=record.getString(record.getColumnIndex("body"));
                // Rows store only datetime, so date and time are rebuilt for each row.
                x.processDateTime();
                messages.add(x);
            } while (record.moveToNext());
        }
        record.close();
        database.close();
        dbconnection.close();
        return messages;
    }
    public int getId() { return this.id; }
    public String getCode() { return this.code; }
    /**
     * The token is stored lower-case; this returns it upper-cased.
     */
    public String getToken() { return this.token.toUpperCase(); }
    public String getAddress() { return this.address; }
    public String getDate() { return this.date; }
    public String getTime() { return this.time; }
    public String getBody() { return this.body; }
    public boolean is_expanded() { return this.is_expanded; }
    /**
     * The setter returns this so calls can be chained.
     */
    public SMSModel is_expanded(boolean is_expanded) { this.is_expanded=is_expanded; return this; }

    private void processDateTime() {
        // datetime must be numeric epoch milliseconds; any other text makes Long.valueOf throw
        // NumberFormatException.
        Date tempdate=new Date(Long.valueOf(datetime));
        DateFormat df;
        df=new DateFormat();
        int day=Integer.valueOf(df.format("d",tempdate).toString());
        int month=Integer.valueOf(df.format("M",tempdate).toString());
        int year=Integer.valueOf(df.format("yyyy",tempdate).toString());
        date="";
        // Day 1 is written "1ro". For example, day 1 of month 3 gives "1ro de Marzo del " plus the
        // year, and day 14 of month 12 gives "14 de Diciembre del " plus the year.
        if (day==1) date="1ro"; else date=String.valueOf(day);
        String[] month_names={"Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre"};
        date=date+" de "+month_names[month-1]+" del "+String.valueOf(year);
        // Uses a 12-hour clock with an AM/PM marker.
        time=df.format("hh:mm:ss a",tempdate).toString();
    }
    /**
     * The comparison is exact, so a resource token matches only if it is lower-case like the
     * parsed token.
     */
    private boolean isValidToken() {
        return (token.equals(contex.getResources().getString(R.string.aviones_token)) ||
                token.equals(contex.getResources().getString(R.string.compras_token)) ||
                token.equals(contex.getResources().getString(R.string.cosechas_token)) ||
                token.equals(contex.getResources().getString(R.string.entregas_molinos_token)) ||
                token.equals(contex.getResources().getString(R.string.insumos_token)) ||
                token.equals(contex.getResources().getString(R.string.ith_token)) ||
                token.equals(contex.getResources().getString(R.string.maquinas_cosechadoras_token)) ||
                token.equals(contex.getResources().getString(R.string.mincin_token)) ||
                token.equals(contex.getResources().getString(R.string.mincin_udecam_token)) ||
                token.equals(contex.getResources().getString(R.string.polvo_cabecillas_token)) ||
                token.equals(contex.getResources().getString(R.string.secaderos_molinos_token)) ||
                token.equals(contex.getResources().getString(R.string.siembras_token)) ||
                token.equals(contex.getResources().getString(R.string.ubicacion_token))
        );

    }
    /**
     * Checks the same thirteen tokens as isValidToken; any other token gives "".
     */
    public String getTokenInNaturalLanguage() {
        if (token.equals(contex.getResources().getString(R.string.aviones_token))) return "Aviones";
        else if (token.equals(contex.getResources().getString(R.string.compras_token))) return "Compras";
        else if (token.equals(contex.getResources().getString(R.string.cosechas_token))) return "Cosechas";
        else if (token.equals(contex.getResources().getString(R.string.entregas_molinos_token))) return "Entregas Molinos";
        else if (token.equals(contex.getResources().getString(R.string.insumos_token))) return "Insumos";
        else if (token.equals(contex.getResources().getString(R.string.ith_token))) return "ITH";
        else if (token.equals(contex.getResources().getString(R.string.maquinas_cosechadoras_token))) return "Maquinas Cosechadoras";
        else if (token.equals(contex.getResources().getString(R.string.mincin_token))) return "MINCIN";
        else if (token.equals(contex.getResources().getString(R.string.mincin_udecam_token))) return "MINCIN UDECAM";
        else if (token.equals(contex.getResources().getString(R.string.polvo_cabecillas_token))) return "Polvo y Cabecillas";
        else if (token.equals(contex.getResources().getString(R.string.secaderos_molinos_token))) return "Secaderos y Molinos";
        else if (token.equals(contex.getResources().getString(R.string.siembras_token))) return "Siembras";
        else if (token.equals(contex.getResources().getString(R.string.ubicacion_token))) return "Ubicacion";
        else return "";
    }
}
