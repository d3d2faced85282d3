/*
 * Extends MalaltiesListener, redeclaring its onError, with callbacks for symptom data: symptoms
 * and symptom groups keyed by integer id, symptom values keyed by string, and the country list.
 */
package com.fenbelix.ediagnostico;

import com.fenbelix.ediagnostico.db.DB_simptoma;
import com.fenbelix.ediagnostico.db.SimptomaValor;

import java.util.ArrayList;
import java.util.Map;

public interface EdiagnosticoListener extends MalaltiesListener {
    void onSimptomesLoaded(Map<Integer, DB_simptoma> simptomes);
    void onGrupsSimptomesLoaded(Map<Integer,DB_simptoma> grups);
    void onSimptomesMalaltiaEdat(Map<String, SimptomaValor> rati_simptoma_malaltia);
    @Override
    void onError();
    void onPaisosLoad(ArrayList<Pais> paisos);
}
