/*
 * Extends AdminClient to fetch each listed topic's min.insync.replicas from its Kafka topic
 * config, keyed by topic name.
 */
package io.alrelin.governance.models.kafka

import zio.Task
import zio.kafka.admin.AdminClient
import zio.kafka.admin.AdminClient.{ ConfigResource, ConfigResourceType }
import io.alrelin.devtools.api.common.types.cluster.TopicName

object syntax {

  extension (client: AdminClient)
    def minISRs(topics: List[TopicName]): Task[Map[TopicName, TopicMinISR]] = {
      val topicConfigs = topics.map(topicName => ConfigResource(ConfigResourceType.Topic, topicName.toString))
      client.describeConfigs(topicConfigs).map {
        _.flatMap { case (topicConfig, kafkaConfig) =>
          // Topics that lack the entry or hold a non-integer value are dropped, so the map can
          // have fewer keys than topics requested.
          kafkaConfig
            .entries
            .get("min.insync.replicas")
            .flatMap(isrStr =>
              isrStr.value().toIntOption.map(isr => TopicName.unsafe(topicConfig.name) -> TopicMinISR(isr))
            )
        }
      }
    }
}
