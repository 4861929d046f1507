/*
 * Empty abstract class with no members or behavior of its own.
 */
package com.zaldatro.games;

public abstract class BaseHolder {
}
