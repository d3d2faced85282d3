/*
 * Holds two public Integer lists, s and v, each created empty by the constructor and filled by
 * callers.
 */
package com.fenbelix.ediagnostico.db;

import java.util.ArrayList;
import java.util.List;

public class SimptomaValor {

    public List<Integer> s;
    public List<Integer> v;

    public SimptomaValor() {

        s = new ArrayList<>();
        v=new ArrayList<>();
    }
}
