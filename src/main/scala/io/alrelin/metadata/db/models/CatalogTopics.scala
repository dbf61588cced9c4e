/*
 * Row shape of a catalog topic record, tying a topic to its organization, cluster id and slug,
 * with its optional partition count, replication factor, labels and optional configs.
 */
package io.alrelin.metadata.db.models

import io.alrelin.metadata.db.models.Topics.{ Labels as TLabels, TopicConfigs }
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.clusters.values.{ ClusterId, ClusterSlug }
import io.alrelin.devtools.api.common.types.cluster.{ PartitionsCount, ReplicationFactor, TopicName }

final case class CatalogTopics(
    __organizationId:  OrganizationId,
    __clusterId:       ClusterId,
    cluster:           ClusterSlug,
    topic:             TopicName,
    partitions:        Option[PartitionsCount],
    replicationFactor: ReplicationFactor,
    labels:            TLabels,
    configs:           Option[TopicConfigs]
)
