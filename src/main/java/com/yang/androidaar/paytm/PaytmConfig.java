/*
 * Empty configuration type held by PaytmHelper, with no fields or methods.
 */
package com.yang.androidaar.paytm;

public class PaytmConfig {
}
