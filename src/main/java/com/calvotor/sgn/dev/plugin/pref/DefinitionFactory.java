/*
 * Supplies the plugin framework with its settings and callback objects, creating a new object on
 * every call. For the debug, IAP and Atom definitions this makes no difference, because their
 * values live in static fields. An IAPCallbackUnity, however, keeps its Unity targets per
 * instance, so each getIAPCallback result starts with none set.
 */
package com.calvotor.sgn.dev.plugin.pref;

import com.calvotor.sgn.dev.plugin.DefinitionFactoryInterface;
import com.calvotor.sgn.dev.plugin.atom.AtomDefinitionInterface;
import com.calvotor.sgn.dev.plugin.debug.DebugLogDefinitionInterface;
import com.calvotor.sgn.dev.plugin.iap.IAPCallbackInterface;
import com.calvotor.sgn.dev.plugin.iap.IAPDefinitionInterface;
import com.calvotor.sgn.dev.plugin.pnote.PnoteDefinitionInterface;

public class DefinitionFactory implements DefinitionFactoryInterface {

    @Override
    public DebugLogDefinitionInterface getDebugLogDefinition() {
        return new DebugLogDefinition();
    }
    @Override
    public IAPDefinitionInterface getIAPDefinition() {
        return new IAPDefinition();
    }
    @Override
    public IAPCallbackInterface getIAPCallback() {
        return new IAPCallbackUnity();
    }
    @Override
    public  AtomDefinitionInterface getAtomDefinition() {
        return new  AtomDefinition();
    }
    @Override
    public PnoteDefinitionInterface getPnoteDefinition() {
        return new PnoteDefinition();
    }
}
