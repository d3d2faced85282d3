/*
 * Declares an empty class with no fields or methods.
 */
package com.fenbelix.ediagnostico;

public class DiagnosiFragment {
}
