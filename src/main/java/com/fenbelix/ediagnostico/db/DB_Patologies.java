/*
 * Holds a pathology's id_patologia, titol, texte and two Integer arrays, ids_llocs and
 * ids_malalties, all set once by the constructor. The getters return the same array references
 * that were passed in, so a caller changing an array changes this object too.
 */
package com.fenbelix.ediagnostico.db;

public class DB_Patologies {

    private int id_patologia;
    private String titol;
    private String texte;
    private Integer[] ids_llocs;
    private Integer[] ids_malalties;

    public int getId_patologia() {
        return id_patologia;
    }

    public String getTitol() {
        return titol;
    }

    public String getTexte() {
        return texte;
    }

    public Integer[] getIds_llocs() {
        return ids_llocs;
    }

    public Integer[] getIds_malalties() {
        return ids_malalties;
    }

    public DB_Patologies(int id_patologia, String titol,String texte, Integer[] ids_llocs,Integer[] ids_malalties) {

        this.id_patologia= id_patologia;
        this.titol= titol;
        this.texte=texte;
        this.ids_llocs= ids_llocs;
        this.ids_malalties=ids_malalties;



    }
}
