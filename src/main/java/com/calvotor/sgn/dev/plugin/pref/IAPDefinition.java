/*
 * Keeps the billing public key in a static field, so setBase64encodedpublickey affects every
 * instance and getBase64EncodedPublicKey returns it unchanged.
 */
package com.calvotor.sgn.dev.plugin.pref;

import com.calvotor.sgn.dev.plugin.iap.IAPDefinitionInterface;

public class IAPDefinition implements IAPDefinitionInterface {
    
    public static String s_base64encodedpublickey = "";
    
    public static void setBase64encodedpublickey(String base64encodedpublickey) {
        s_base64encodedpublickey = base64encodedpublickey;
    }

    @Override
    public String getBase64EncodedPublicKey() {
        return s_base64encodedpublickey;
    }

}
