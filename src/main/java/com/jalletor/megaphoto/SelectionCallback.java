/*
 * Single-method interface that hands its implementer one boolean through onSelected.
 */
package com.jalletor.megaphoto;

interface SelectionCallback {
    void onSelected(boolean select);
}
