// Stand-in for the Facebook SDK's LoggingBehavior (obfuscated name u0).
package com.facebook;

public enum u0 { APP_EVENTS }
