/*
 * Extends Map with putIfAbsent, a conditional remove and two replace forms, one checking an
 * expected old value and one not.
 */
package com.jalnetia.util.concurrent;

import java.util.Map;

public abstract interface ConcurrentMap<K, V> extends Map<K, V> {
  public abstract V putIfAbsent(K paramK, V paramV);

  public abstract boolean remove(Object paramObject1, Object paramObject2);

  public abstract boolean replace(K paramK, V paramV1, V paramV2);

  public abstract V replace(K paramK, V paramV);
}
