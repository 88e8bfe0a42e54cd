/*
 * Holds a generic Type, taken either from the type argument of an anonymous subclass or from a
 * given Type, along with a class value derived from it by b_2.k and a hash cached at construction.
 * Two instances are equal when b_2.f accepts their stored types, and hashCode returns the cached
 * value.
 */
package com.google.gson.s;

import com.google.gson.internal.b_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T> {
  final Type b;
  final Class<? super T> a;
  final int c;

  protected a_2() {
    b = d(getClass());
    a = (Class<? super T>) b_2.k(b);
    c = b.hashCode();
  }

  a_2(Type type) {
    b = b_2.b(com.google.gson.internal.a_2.b(type));
    a = (Class<? super T>) b_2.k(b);
    c = b.hashCode();
  }

  public static <T> a_2<T> a(Class<T> type) {
    return new a_2<>(type);
  }

  public static a_2<?> b(Type type) {
    return new a_2<>(type);
  }

  // Reads the type argument of the anonymous subclass.
  static Type d(Class<?> subclass) {
    Type superclass = subclass.getGenericSuperclass();
    // A subclass written without a type argument has a plain Class as its generic superclass, so
    // there is no argument to read.
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    ParameterizedType parameterized = (ParameterizedType) superclass;
    return b_2.b(parameterized.getActualTypeArguments()[0]);
  }

  public final Class<? super T> c() {
    return a;
  }

  public final Type e() {
    return b;
  }

  @Override public final boolean equals(Object o) {
    return o instanceof a_2<?>
        && b_2.f(b, ((a_2<?>) o).b);
  }

  @Override
  public final int hashCode() {
    return c;
  }

  @Override public final String toString() {
    return b_2.u(b);
  }
}
