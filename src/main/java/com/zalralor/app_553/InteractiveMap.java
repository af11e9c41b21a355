/*
 * Declares an empty class with no fields or methods.
 */
package com.zalralor.app_553;

public class InteractiveMap  {

}
