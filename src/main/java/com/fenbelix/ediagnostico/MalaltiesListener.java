/*
 * Callback for disease loads: a map keyed by integer, a TreeMap of lists keyed by string, or a
 * failure.
 */
package com.fenbelix.ediagnostico;

import com.fenbelix.ediagnostico.db.DB_malaltia;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface MalaltiesListener {

        void onAllMalaltiesLoad(Map<Integer, DB_malaltia> listMalalties);
        void onAllMalaltiesGrupLoad(TreeMap<String, List<DB_malaltia>> listMalalties);

        void onError();
}
