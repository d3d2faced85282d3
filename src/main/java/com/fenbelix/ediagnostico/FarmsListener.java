/*
 * Callbacks for farm loads: the full farm list, or an error message.
 */
package com.fenbelix.ediagnostico;

import com.fenbelix.ediagnostico.db.DB_farm;

import java.util.ArrayList;

public interface FarmsListener {
    void onAllFarmsLoad(ArrayList<DB_farm> farms);

    void onError(String error);
}
