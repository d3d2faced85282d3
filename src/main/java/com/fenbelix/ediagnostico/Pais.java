package com.fenbelix.ediagnostico;

/**
 * A country of the diagnosis: its ref, its name in the current language and the JSON of its
 * disease values. The country Spinner shows it through an ArrayAdapter, so toString is the name.
 */
public class Pais {
    private String ref;
    private String nom;
    private String valors;

    public Pais(String ref, String nom, String valors) {
        this.ref = ref;
        this.nom = nom;
        this.valors = valors;
    }

    public String getRef() {
        return ref;
    }

    public String getValors() {
        return valors;
    }

    @Override
    public String toString() {
        return nom;
    }
}
