package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem

/** How to reach a Kafka cluster: its brokers and extra client properties. */
final case class KafkaConnectionParams(bootstrapServers: List[String], properties: Map[String, AnyRef])

/** How to reach a Kafka Connect cluster; `pems` are the extra certificates its server may present. */
final case class KafkaConnectConnectionParams(url: String, pems: List[KafkaServerCaPem])

final case class ConfluentSchemaRegistryConnectionParams(schemaRegistry: ConfluentLike, pems: List[KafkaServerCaPem])
