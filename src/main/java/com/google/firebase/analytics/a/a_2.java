package com.google.firebase.analytics.a;

/**
 * The analytics connector that b_2 implements. b_2 adds no member of its own beyond its static
 * factory, so the interface only names the type that factory returns.
 */
public interface a_2 {
}
