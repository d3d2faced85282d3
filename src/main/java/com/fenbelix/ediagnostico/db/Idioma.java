/*
 * Plain holder for a ref and lang pair; active is a boxed Boolean and starts null.
 */
package com.fenbelix.ediagnostico.db;

public class Idioma {

    public String ref="";
    public String lang="";
    public Boolean active;
}
