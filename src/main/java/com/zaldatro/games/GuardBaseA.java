/*
 * Declares an empty abstract class with no fields, no methods and no explicit constructor.
 */
package com.zaldatro.games;

public abstract class GuardBaseA {
}
