/*
 * Pairs a ClusterId with that cluster's connector count as immutable data.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.clusters.values._

case class IndexedConnectStats(clusterId: ClusterId, connectors: Int)
