/*
 * Holds one disease entry, or a section entry when isSection is true, with its title, alternative
 * names, description and group, plus optional text sections set one by one. getApartat picks a
 * section by name, and buscar matches a query against the entry's texts.
 */
package com.fenbelix.ediagnostico.db;

import java.util.HashMap;
import java.util.Map;

public class DB_malaltia {
    private int id_malaltia;
    private int id_grup;
    private String grup;
    private String titol;
    private String noms_alternatius;
    private String descripcio;

    private String info;
    private String simptomes;
    private String causes;
    private String diagnostic;
    private String control;
    private String tractament;

    /**
     * Public and replaced wholesale by setPatologies, which stores the given map itself.
     */
    public Map<String,String> patologies = new HashMap<>();

    private Boolean isSection;

    public DB_malaltia() {

    }

    /**
     * The text sections stay null until their setters run.
     */
    public DB_malaltia(int id_malaltia,int id_grup,String grup, String titol, String noms_alternatius, String descripcio,Boolean isSection) {
        this.id_malaltia = id_malaltia;
        this.id_grup = id_grup;
        this.grup=grup;
        this.titol = titol;
        this.noms_alternatius = noms_alternatius;
        this.descripcio = descripcio;
        this.isSection=isSection;
    }

    public void setInfo(String info) {
        this.info = info;
    }
    public void setSimptomes(String simptomes) {
        this.simptomes = simptomes;
    }
    public void setCauses(String causes) {
        this.causes = causes;
    }
    public void setDiagnostic(String diagnostic) {
        this.diagnostic = diagnostic;
    }
    public void setControl(String control) {
        this.control = control;
    }
    public void setTractament(String tractament) {
        this.tractament = tractament;
    }
    public void setPatologies(Map<String,String> patologies) {
        this.patologies = patologies;
    }

    public int getId_malaltia() {
        return id_malaltia;
    }
    public int getId_grup() {
        return id_grup;
    }
    public String getTitol() {
        return titol;
    }
    public String getNoms_alternatius() {
        return noms_alternatius;
    }

    /**
     * An unknown name returns "", but a known section that was never set returns null.
     */
    public  String getApartat(String apartat){



        switch (apartat){
            case "info": return info;
            case "simptomes": return simptomes;
            case "causes": return causes;
            case "diagnostic": return diagnostic;
            case "control": return control;
            case "tractament": return tractament;
            default:return "";
        }

    }

    // Searches the title, description and alternative names, and optionally the text sections
    public boolean buscar(String qry,boolean buscarapartats){
        boolean found= false;


        // The query is not lowercased here, so callers must pass it lowercase; e.g. titol
        // "Mastitis" with "mast" matches at index 0, but "Mast" never matches. titol, descripcio
        // and noms_alternatius are read without null checks, so the no-argument constructor leaves
        // an object that throws here.
        found = titol.toLowerCase().indexOf(qry) > -1;

        if (!found) found = descripcio.toLowerCase().indexOf(qry) > -1;
        if (!found) found = noms_alternatius.toLowerCase().indexOf(qry) > -1;

        if (buscarapartats) {

            // Checks info, simptomes, diagnostic, control and tractament in that order; null
            // sections are skipped, and after the first hit the rest are not searched.
            if (info != null) if (!found) found = info.toLowerCase().indexOf(qry) > -1;
            if (simptomes != null) if (!found) found = simptomes.toLowerCase().indexOf(qry) > -1;
            if (diagnostic != null) if (!found) found = diagnostic.toLowerCase().indexOf(qry) > -1;
            if (control != null) if (!found) found = control.toLowerCase().indexOf(qry) > -1;
            if (tractament != null) if (!found) found = tractament.toLowerCase().indexOf(qry) > -1;

        }

        return found;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public String getGrup(){return grup;}

    /**
     * Returns the boxed value, which is null for an object built with the no-argument constructor.
     */
    public Boolean isSection() {return isSection;}
}
