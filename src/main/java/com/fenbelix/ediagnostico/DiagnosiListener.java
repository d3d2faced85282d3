/*
 * Callbacks for diagnosis loads: all diagnoses keyed by integer id, or an error.
 */
package com.fenbelix.ediagnostico;

import com.fenbelix.ediagnostico.db.DB_diagnosi;

import java.util.Map;

public interface DiagnosiListener {
    void onAllDiagnosiLoad(Map<Integer, DB_diagnosi> diagnosis);
    void onError();
}
