// Stand-in for the Facebook SDK's GraphResponse (obfuscated name r0).
package com.facebook;

public class r0 {
    r0() {}
}
