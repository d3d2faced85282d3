/*
 * Mutable row holder for a farm. DBController sets id_farm, granja, heads, lat and lng as strings,
 * and getFarmData also sets vn, upload and deleted.
 */
package com.fenbelix.ediagnostico.db;

public class DB_farm  {

    public String id_farm="";
    public String granja = "";
    public String heads="";
    public String heads2="";
    public String heads3="";
    public String heads4="";
    public String lat="";
    public String lng="";
    public int vn=0;
    public Boolean upload=false;
    public Boolean deleted=false;


}
