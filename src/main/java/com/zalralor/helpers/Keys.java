/*
 * Resolves a string resource id through the shared application context.
 */
package com.zalralor.helpers;

public class Keys {

    public static final long serialVersionUID = 1L;
    
    public static String get(int id){
        return AppContext.get().getString(id);
    }

}
