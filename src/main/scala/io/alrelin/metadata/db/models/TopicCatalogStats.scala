/*
 * Immutable record of a topic's size, retention time and optional schema format.
 */
package io.alrelin.metadata.db.models

final case class TopicCatalogStats(
    topicSize: Long,
    retentionTime: Long,
    schemaFormat: Option[String]
)
