/*
 * Plain bean holding id_malaltia, descripcio and texte, with a getter and a setter for each and no
 * other logic. The id starts at 0 and the strings stay null until set.
 */
package com.fenbelix.ediagnostico.db;

public class DB_diagnosi {

    private int id_malaltia;
    private String descripcio;
    private String texte;

    public int getId_malaltia() {
        return id_malaltia;
    }

    public void setId_malaltia(int id_malaltia) {
        this.id_malaltia = id_malaltia;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public void setDescripcio(String descripcio) {
        this.descripcio = descripcio;
    }

    public String getTexte() {
        return texte;
    }

    public void setTexte(String texte) {
        this.texte = texte;
    }
}
