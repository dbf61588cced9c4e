/*
 * Tracks value hashes between batches so each call yields only the values whose hashes were
 * missing from the previous batch's set.
 */
package io.alrelin.metadata.indexer.core.utils

import com.google.common.hash.{ HashCode, Hashing }

import java.nio.charset.StandardCharsets

final case class HashFilter[A](ref: Set[HashCode], hash: A => HashCode) {
  def filterOutOldValues(values: Seq[A]): (HashFilter[A], Seq[A]) = {
    val valuesWithHash           = values.map(value => (value, hash(value)))
    val (existingValues, newValues) = valuesWithHash.partition { case (_, hashcode) => ref.contains(hashcode) }
    // Keeps only hashes seen in this batch: ref {a,b} with batch [b,c] gives ref {b,c} and returns
    // [c].
    val updatedRef               = ref.intersect(existingValues.map(_._2).toSet) ++ newValues.map(_._2)
    (this.copy(ref = updatedRef), newValues.map(_._1))
  }
}

object HashFilter {
  def apply[A](normalize: A => String): HashFilter[A] =
    apply[A](Set.empty, (v: A) => Hashing.sha256.hashString(normalize(v), StandardCharsets.UTF_8))
}
