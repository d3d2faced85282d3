package com.fenbelix.ediagnostico;

/**
 * One row of the diagnosis results: a disease with its score, or an info row (esInfo) with a
 * message in titol and id_malaltia -1.
 */
public class Resultat {
    private int id_malaltia;
    private String titol;
    private int id_grup;
    private double valor;
    private boolean esInfo;
    private boolean esGrup;

    public Resultat(int id_malaltia, String titol, int id_grup, double valor, boolean esInfo, boolean esGrup) {
        this.id_malaltia = id_malaltia;
        this.titol = titol;
        this.id_grup = id_grup;
        this.valor = valor;
        this.esInfo = esInfo;
        this.esGrup = esGrup;
    }

    public Resultat(int id_malaltia, String titol, int id_grup, double valor, boolean esInfo) {
        this(id_malaltia, titol, id_grup, valor, esInfo, false);
    }

    public int getId_malaltia() {
        return id_malaltia;
    }

    public String getTitol() {
        return titol;
    }

    public int getId_grup() {
        return id_grup;
    }

    public double getValor() {
        return valor;
    }

    public boolean isEsInfo() {
        return esInfo;
    }

    public boolean isEsGrup() {
        return esGrup;
    }
}
