/*
 * Interface declaring bottom-up activation and deactivation for conditions.
 */
package com.zaldatix.cogtech.crl;

interface Condition {
    void activateBottomUp();
    void deactivate();
}
