// Stand-in for the Facebook SDK's FacebookCallback (obfuscated name f0).
package com.facebook;

public interface f0<T> {
    void a();          // onCancel

    void b(T result);  // onSuccess

    void c(h0 error);  // onError
}
