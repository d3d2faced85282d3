/*
 * Pairs an id_malaltia with a boxed Float valor, both fixed at construction. getValor returns null
 * if null was passed in.
 */
package com.fenbelix.ediagnostico.db;

public class MalaltiaValor {

    private int id_malaltia;
    private Float valor;

    public MalaltiaValor(int id_malaltia, Float valor) {
        this.id_malaltia = id_malaltia;
        this.valor = valor;
    }

    public int getId_malaltia() {
        return id_malaltia;
    }

    public Float getValor() {
        return valor;
    }
}
