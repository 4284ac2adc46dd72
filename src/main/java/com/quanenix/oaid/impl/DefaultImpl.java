/*
 * Fallback implementation that reports itself unsupported and answers every fetch with an error.
 */
package com.quanenix.oaid.impl;

import com.quanenix.oaid.IGetter;
import com.quanenix.oaid.IOAID;
import com.quanenix.oaid.OAIDException;

class DefaultImpl implements IOAID {


    @Override
    public boolean supported() {
        return false;
    }

    @Override
    public void doGet(IGetter listener) {
        // A null listener makes the call a no-op.
        if (listener == null)
            return;
        listener.onOAIDGetError(new OAIDException("Unsupported"));
    }

}
