/*
 * Holds an id, a parent id and a name, all fixed at construction. Sorting orders these by name
 * with String.compareTo, which is case-sensitive and ignores both ids.
 */
package com.fenbelix.ediagnostico.db;

public class DB_lloc implements Comparable<DB_lloc>  {

    private int id_lloc;
    private int id_pare;
    private String lloc;

    public int getId_lloc() {return id_lloc; }
    public int getId_pare() {return id_pare; }
    public String getLloc() {
        return lloc;
    }
    public DB_lloc(int id_lloc,int id_pare, String lloc) {
        this.id_lloc = id_lloc;
        this.id_pare = id_pare;
        this.lloc = lloc;
    }

    @Override
    public int compareTo(DB_lloc o) {
        return this.lloc.compareTo(o.getLloc());
    }

}
