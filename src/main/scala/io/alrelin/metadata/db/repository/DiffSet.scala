package io.alrelin.metadata.db.repository

object DiffSet {

  /** Given two sets, returns the elements to upsert and the keys to delete, going from old to new set
    */
  def diff[A, K](oldSet: Set[A], newSet: Set[A])(f: A => K): (Set[A], Set[K]) = {
    // Compared by key, so an element whose value changed is upserted, not deleted.
    val toDelete = oldSet.map(f).diff(newSet.map(f))
    val toUpsert = newSet.diff(oldSet)
    toUpsert -> toDelete
  }
}
