/*
 * Callback that hands the clicked Farm to its implementer.
 */
package com.f4t.snapanimal;

import com.f4t.snapanimal.model.Farm;

interface OnFarmClickListener {
    void onClick(Farm farm);
}
