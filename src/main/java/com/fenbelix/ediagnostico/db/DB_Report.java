/*
 * Mutable row holder for a report, filled field by field by DBController. Fields start as empty
 * strings, zero, false or a null date, so any column left unread keeps that default.
 */
package com.fenbelix.ediagnostico.db;

import java.util.Date;

public class DB_Report {

    public String id_report = "";
    public Date date = null;
    public String id_farm = "";
    public String farm = "";
    public int num_images = 0;
    public String ids_sympthoms = "";
    public String ids_diseases = "";
    public String description = "";
    public String diagnose = "";
    public Boolean upload=false;
    public Boolean uploadImages=false;
    public int vn = 0;
    public Boolean deleted=false;

}
