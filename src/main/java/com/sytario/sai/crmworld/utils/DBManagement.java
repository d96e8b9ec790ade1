/*
 * Stores location points in a local SQLite table so they can be kept and read back as GeoPoint
 * objects. The constructor opens the database and creates the table, so every other method depends
 * on it having run. Points are added one at a time, read back together, and removed together.
 */
package com.sytario.sai.crmworld.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytario.sai.crmworld.entitys.GeoPoint;

import java.io.File;
import java.util.ArrayList;

public class DBManagement {

    private SQLiteDatabase myDB;
    private String dbname="CRMWORLD.db";
    /**
     * All four columns are text, so coordinates, time and accuracy are stored exactly as the
     * caller passes them.
     */
    private String query_create_point_table="CREATE TABLE IF NOT EXISTS geo_point (latitud VARCHAR, longitud VARCHAR, time VARCHAR, accuracy VARCHAR);";
    private Context app_context;

    /**
     * Opens CRMWORLD.db in the app's files directory, creating it if needed. IF NOT EXISTS lets
     * every new instance run the create statement without failing on the existing table.
     */
    public DBManagement(Context cntxt) {
        app_context=cntxt;
        // CREATE THE DATABASE
        myDB = SQLiteDatabase.openOrCreateDatabase((new File(cntxt.getFilesDir(), dbname)), null);
        // CREATE THE TABLES
        myDB.execSQL(query_create_point_table);
    }

    /**
     * Values are passed as bind arguments, not joined into the SQL. Any failure returns false
     * instead of throwing.
     */
    public boolean insert_geopoint(String lat,String lng,String c_time,String acc){
        boolean insert_ok=true;
        String insert ="INSERT INTO geo_point (latitud, longitud, time, accuracy) VALUES (?,?,?,?);";
        try{
            myDB.execSQL(insert, new Object[]{lat, lng, c_time, acc});
        }catch (Exception e){
            insert_ok=false;
        }
        return insert_ok;
    }

    /**
     * Deletes every row but keeps the table. Returns true only if the statement ran without an
     * exception.
     */
    public boolean clean_geopoint_table(){
        boolean delete_ok=false;
        String delete_query="DELETE FROM geo_point ;";
        try{
            myDB.execSQL(delete_query);
            delete_ok=true;
        }catch (Exception e){
            delete_ok=false;
        }

        return delete_ok;
    }

    /**** GET ALL GEOPOINTS ****/
    public ArrayList<GeoPoint> get_all_geopoints()
    {
        ArrayList<GeoPoint> list_geopoint=new ArrayList<GeoPoint>();
        String select_geopoints="SELECT * FROM geo_point ;";

        Cursor resultSet = null;
        try {
            // If the query throws, resultSet stays null and an empty list is returned, the same
            // result as an empty table. Columns are found by name.
            resultSet = myDB.rawQuery(select_geopoints, null);
        }catch (Exception e){

        }

        if(resultSet!=null){

            while(resultSet.moveToNext()){
                String lat = resultSet.getString(resultSet.getColumnIndex("latitud"));
                String lng = resultSet.getString(resultSet.getColumnIndex("longitud"));
                String time = resultSet.getString(resultSet.getColumnIndex("time"));
                String acc = resultSet.getString(resultSet.getColumnIndex("accuracy"));
                GeoPoint g_point=new GeoPoint(lat,lng,time,acc);
                list_geopoint.add(g_point);
            }
            resultSet.close();

        }

        return list_geopoint;
    }

}
