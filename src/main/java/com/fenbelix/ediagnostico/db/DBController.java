/*
 * Opens ediagnostico.db through SQLiteOpenHelper, and reads and soft-deletes rows of its farm and
 * report tables with raw SQL, copying results into DB_farm and DB_Report objects. The connection
 * lives in a static field shared by every instance: open() refreshes it from getReadableDatabase()
 * and close() closes it, so one caller closing it affects the others. Most public methods call
 * open() first; getReportData does not and needs the connection already open. The farm id and farm
 * name lists come back in the same order with a placeholder first, so their indexes line up.
 */
package com.fenbelix.ediagnostico.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenbelix.ediagnostico.AppController;

import java.sql.Date;
import java.util.ArrayList;

public class DBController extends SQLiteOpenHelper {

    private final static String TAG = "SQLiteOpenHelper";

    private static final String DATABASE_NAME = "ediagnostico.db";

    /**
     * Passed to the helper, but onUpgrade runs no SQL, so raising it changes no schema.
     */
    private static final int DATABASE_VERSION = 3;

    private String[] columnesSeccio =new String[] {"portal", "ref","seccio","titol_menu"};

    private Context context = null;

    /**
     * Static, so it is shared by all instances; whichever call ran open() last decides which
     * connection the queries use.
     */
    private static SQLiteDatabase database;

    public DBController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Opens and closes once, so a database that cannot be opened fails here in the constructor
        // rather than on the first query.
        validar_bd();
    }


    /**
     * Runs no SQL, so the tables the queries read are not created by this helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {


    }




    @Override
    public void onOpen(SQLiteDatabase db) {


    }

    public void validar_bd() {
        open();
        close();
    }


    public void open() throws SQLException {

        // getReadableDatabase reopens the helper's connection if an earlier close() shut it.
        database = this.getReadableDatabase();
    }


    @Override
    public void close() {

        database.close();

    }

    //retorna true si existeix la granja
    private boolean farmExists(int id_farm) {

        open();
        String sSQL = "SELECT id_farm FROM farm WHERE id_farm=" + id_farm;
        Cursor cursor = database.rawQuery(sSQL, new String[]{});
        int numResultats = cursor.getCount();
        cursor.close();
        // True only when exactly one row matches; none gives false.
        return numResultats == 1;
    }

    //retorna true si existeix l'informe
    public boolean reportExists(int id_report) {

        open();
        String sSQL = "SELECT id_report FROM report WHERE id_report=" + id_report;
        Cursor cursor = database.rawQuery(sSQL, new String[]{});
        int numResultats = cursor.getCount();
        cursor.close();
        return numResultats == 1;
    }


    public ArrayList<Integer> getFarmsIdsArray() {

        open();

        String sSQL = "SELECT id_farm FROM farm WHERE deleted='0' ORDER BY farm";

        Cursor cursor = database.rawQuery(sSQL, null);
        ArrayList<Integer> llista = new ArrayList<>();
        // -1 sits at index 0 to line up with the label getFarmsNamesArray puts first; both queries
        // use the same filter and order. E.g. farms B (id 7) and A (id 3) give ids [-1,3,7] and
        // names [label,"A","B"]. getReports reads -1 as all farms.
        llista.add(-1);
        // On an empty result isAfterLast is already true, so the list keeps only the -1 entry.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            llista.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();
        return llista;

    }

    public ArrayList<String> getFarmsNamesArray(boolean tots) {

        open();

        String sSQL = "SELECT farm FROM farm WHERE deleted='0' ORDER BY farm";

        Cursor cursor = database.rawQuery(sSQL, null);
        ArrayList<String> llista = new ArrayList<>();

        AppController app= AppController.getInstance();
        // tots picks the "todas" label, otherwise "seleccionar", as the entry matching id -1.
        if (tots) llista.add(app.getStringIdioma("todas"));
        else llista.add(app.getStringIdioma("seleccionar"));

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            llista.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return llista;

    }


    public ArrayList<DB_farm> getFarmsArray() {

        open();

        ArrayList<DB_farm> llista = new ArrayList<>();

        // Any exception is swallowed, and the list keeps the rows read before it. The cursor is
        // closed either way.
        Cursor cursor = null;
        try {
            String sSQL = "SELECT id_farm,farm,heads,lat,lng FROM farm WHERE deleted='0' ORDER BY farm";
            cursor = database.rawQuery(sSQL, null);
            DB_farm gr;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                gr = new DB_farm();
                // Every column, numeric ones included, is read as a string.
                gr.id_farm = cursor.getString(0);
                gr.granja = cursor.getString(1);
                gr.heads = cursor.getString(2);
                gr.lat = cursor.getString(3);
                gr.lng = cursor.getString(4);

                llista.add(gr);

                cursor.moveToNext();
            }
        }
        catch (Exception e){}
        if (cursor != null) cursor.close();
        return llista;

    }


    public DB_farm getFarmData(int id_farm) {

        open();

        DB_farm gr= new DB_farm();

        // Expects the id to exist; with no matching row moveToFirst returns false and the getters
        // below throw.
        String sSQL = "SELECT id_farm,farm,lat,lng,heads,upload,deleted,vn FROM farm WHERE id_farm=" + id_farm;
        Cursor cursor = database.rawQuery(sSQL, new String[]{});

        cursor.moveToFirst();


        gr.id_farm = cursor.getString(0);
        gr.granja = cursor.getString(1);
        gr.lat = cursor.getString(2);
        gr.lng = cursor.getString(3);
        gr.heads = cursor.getString(4);
        // Stored as integers; only 1 counts as true.
        gr.upload= cursor.getInt(5)==1;
        gr.deleted=cursor.getInt(6)==1;
        gr.vn=cursor.getInt(7);
        cursor.close();


        return gr;
    }



    public DB_Report getReportData(int id_report) {

        DB_Report info_report = new DB_Report();

        String sSQL = "SELECT r.id_report,r.date,r.id_farm,f.farm,r.description,r.diagnose,r.simpthoms_list,r.diseases_list,r.num_images,r.vn,r.upload,r.upload_im,r.deleted FROM report r INNER JOIN farm f ON r.id_farm=f.id_farm WHERE r.id_report=" + id_report;
        // Uses the connection left by an earlier open() and does not close it.
        Cursor cursor = database.rawQuery(sSQL, new String[]{});
        cursor.moveToFirst();

        // Date.valueOf needs text in yyyy-[m]m-[d]d form and throws IllegalArgumentException
        // otherwise.
        Date data_i = Date.valueOf(cursor.getString(1));

        info_report.id_report = String.valueOf(cursor.getInt(0));
        info_report.date = data_i;

        info_report.id_farm = String.valueOf(cursor.getInt(2));
        info_report.farm = cursor.getString(3);
        info_report.description = cursor.getString(4);
        info_report.diagnose = cursor.getString(5);
        info_report.ids_sympthoms = cursor.getString(6);
        info_report.ids_diseases = cursor.getString(7);
        info_report.num_images = cursor.getInt(8);
        info_report.vn = cursor.getInt(9);
        info_report.upload= cursor.getInt(10)==1;
        info_report.uploadImages= cursor.getInt(11)==1;
        info_report.deleted=cursor.getInt(12)==1;
        cursor.close();

        return info_report;

    }


    public void removeReport(int id_report) {


        open();
        // Soft delete: the row stays, marked deleted and flagged upload='1', and getReports drops
        // it through its deleted='0' filter.
        database.execSQL("UPDATE report SET deleted='1',upload='1' WHERE id_report=" + id_report);
        database.close();
    }

    public void removeFarm(int id_farm) {


        open();
        database.execSQL("UPDATE farm SET deleted='1',upload='1' WHERE id_farm=" + id_farm);
        // Also marks every report of that farm, so its reports drop out of getReports too.
        database.execSQL("UPDATE report SET deleted='1',upload='1' WHERE id_farm=" + id_farm);

        database.close();
    }


    public  ArrayList<DB_Report> getReports(int id_farm){

        open();

        ArrayList<DB_Report> llista = new ArrayList<>();
        String sSQL = "";
        // -1, the first entry of getFarmsIdsArray, selects reports of all farms.
        if (id_farm != -1) {
            sSQL = "SELECT r.id_report,r.id_farm,f.farm,r.date,r.diseases_list,r.simpthoms_list,r.diagnose,r.num_images,r.upload,r.description FROM report r INNER JOIN farm f ON r.id_farm=f.id_farm WHERE r.deleted='0' AND r.id_farm=" + id_farm;
        }
        else {
            sSQL = "SELECT r.id_report,r.id_farm,f.farm,r.date,r.diseases_list,r.simpthoms_list,r.diagnose,r.num_images,r.upload,r.description FROM report r INNER JOIN farm f ON r.id_farm=f.id_farm WHERE r.deleted='0'";
        }

        Cursor cursor = database.rawQuery(sSQL, new String[]{});
        DB_Report gr;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            gr = new DB_Report();
            gr.id_report = String.valueOf(cursor.getInt(0));
            gr.id_farm = String.valueOf(cursor.getInt(1));
            gr.farm=cursor.getString(2);
            gr.date = Date.valueOf(cursor.getString(3));
            // A null list column becomes an empty string; diagnose and description are copied as
            // read.
            gr.ids_diseases = cursor.getString(4)==null?"":cursor.getString(4);
            gr.ids_sympthoms = cursor.getString(5)==null?"":cursor.getString(5);
            gr.diagnose = cursor.getString(6);
            gr.num_images = cursor.getInt(7);
            gr.upload = (cursor.getInt(8) == 1);
            gr.description = cursor.getString(9);
            llista.add(gr);
            cursor.moveToNext();
        }

        cursor.close();
        // Closes the shared connection, so a later getReportData needs open() again.
        close();
        return llista;
    }

}// Fi classe
