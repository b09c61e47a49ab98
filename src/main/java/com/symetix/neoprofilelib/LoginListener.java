/*
 * Single no-argument callback that implementers provide; it carries no state.
 */
package com.symetix.neoprofilelib;

public interface LoginListener {
    void updateLoginState();
}
