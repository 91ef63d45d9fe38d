/*
 * Reports the running Java specification version as a float from the java.specification.version
 * property, and falls back to 1.3 if the property is absent, unreadable or not a number.
 */
package com.zaltefen.fc.ix.swing.utils;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class JDKSpec{
	public static float JDK_1_3 = 1.3f;
	public static float JDK_1_4 = 1.4f;
	public static float get(){
		float spec = 1.3f;
		try{
			String s = (String)AccessController.doPrivileged(new PrivilegedAction(){
				public Object run(){
					return System.getProperty("java.specification.version");
				}
			});
			if (s != null)
				spec = Float.parseFloat(s);
		}catch (SecurityException e){}
		catch (NumberFormatException e){}
		return spec;
	}
}
