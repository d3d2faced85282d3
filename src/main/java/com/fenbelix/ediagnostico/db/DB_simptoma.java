/*
 * Holds a simptoma entry, or a group header when esGrup is true, with id_grup linking it to its
 * group. The id, name and esGrup are fixed at construction, while actiu and checked are mutable
 * flags.
 */
package com.fenbelix.ediagnostico.db;

public class DB_simptoma  {

    private int id_simptoma;
    private int id_grup;
    private Boolean actiu;
    private Boolean checked;
    private Boolean esGrup;

    public Boolean getActiu() {
        return actiu;
    }

    public void setActiu(Boolean actiu) {
        this.actiu = actiu;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public Boolean getEsGrup() {
        return esGrup;
    }

    private String simptoma;

    public DB_simptoma(int id_simptoma,int id_grup, String simptoma, Boolean isgroup) {
        this.id_simptoma = id_simptoma;
        this.id_grup=id_grup;
        this.simptoma = simptoma;
        // Both flags start false, so the getters return null only after a setter stores null.
        actiu=checked=false;
        esGrup = isgroup;
    }

    public int getId_simptoma() {
        return id_simptoma;
    }

    public int getId_grup() { return id_grup;}

    public String getSimptoma() {
        return simptoma;
    }
}
