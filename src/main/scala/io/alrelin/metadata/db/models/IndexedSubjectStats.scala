/*
 * Pairs a ClusterId with that cluster's subject count as immutable data.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.clusters.values._

case class IndexedSubjectStats(clusterId: ClusterId, subjects: Int)
