// Stand-in for the Facebook SDK's HttpMethod (obfuscated name s0).
package com.facebook;

public enum s0 { GET, POST, DELETE }
