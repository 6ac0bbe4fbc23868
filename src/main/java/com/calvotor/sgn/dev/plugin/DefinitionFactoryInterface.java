/*
 * Supplies the definition objects and the purchase callback the plugins need; FrameworkHook keeps
 * one and passes it to each onCreate callback, and AtomHandler asks it for its atom definition.
 */
package com.calvotor.sgn.dev.plugin;

import com.calvotor.sgn.dev.plugin.atom.AtomDefinitionInterface;
import com.calvotor.sgn.dev.plugin.debug.DebugLogDefinitionInterface;
import com.calvotor.sgn.dev.plugin.iap.IAPCallbackInterface;
import com.calvotor.sgn.dev.plugin.iap.IAPDefinitionInterface;
import com.calvotor.sgn.dev.plugin.pnote.PnoteDefinitionInterface;

public interface DefinitionFactoryInterface {
	
	DebugLogDefinitionInterface getDebugLogDefinition();
	AtomDefinitionInterface getAtomDefinition();
	IAPDefinitionInterface getIAPDefinition();
	IAPCallbackInterface getIAPCallback();
	PnoteDefinitionInterface getPnoteDefinition();
}
