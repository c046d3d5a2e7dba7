/*
 * Keeps one pending social request in static fields: markForRequest stores a query and optionally
 * a user, and checkForRequest later sends them through SocialRequest with the given context.
 */
package com.ixralor.goods;

import android.content.Context;

public class SocialRequestWrapper{
    private static String request_string;
    private static social.socialUser sUser;
    public SocialRequestWrapper() {
    }
    
    /**
     * Leaves sUser as any earlier call set it.
     */
    public static void markForRequest(String querry) {
    	request_string = querry;
    }
    public static void markForRequest(String querry, social.socialUser user) {
    	request_string = querry;
    	sUser = user;
    }
    
    public static void checkForRequest(Context ctx) {
    	logger.d(String.format("request_string: %s", request_string), true);
    	
    	if(request_string!=null) {
    		if("abook".equals(request_string))
    			new SocialRequest().makeRequest(ctx, request_string, sUser);
    		else
    			new SocialRequest().makeRequest(ctx, request_string, sUser);
    	}
    }
}
