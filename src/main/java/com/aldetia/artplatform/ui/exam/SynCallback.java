/*
 * Receives the synchronisation record whose row button was tapped.
 */
package com.aldetia.artplatform.ui.exam;

import com.aldetia.artplatform.ui.result.SynListResult;

public interface SynCallback {

    public void synOnClick(SynListResult.Syn syn);
}
