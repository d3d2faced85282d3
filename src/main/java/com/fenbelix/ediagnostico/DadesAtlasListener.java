/*
 * Callbacks for loading atlas data: the pathology list, places keyed by integer id, or an error.
 */
package com.fenbelix.ediagnostico;

import com.fenbelix.ediagnostico.db.DB_Patologies;
import com.fenbelix.ediagnostico.db.DB_lloc;

import java.util.ArrayList;
import java.util.Map;

public interface DadesAtlasListener {
    void onAllPatologiesLoad(ArrayList<DB_Patologies> patologies);
    void onLlocsCarregats(Map<Integer, DB_lloc> llocs);
    void onError();
}
