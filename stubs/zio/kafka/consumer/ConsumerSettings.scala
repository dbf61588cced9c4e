// Small replacement of the zio-kafka library for this project, handing calls on to kafka-clients.
package zio.kafka.consumer

import zio.Duration

/** `properties` are Kafka consumer properties; `closeTimeout` bounds closing the consumer. */
final case class ConsumerSettings(properties: Map[String, AnyRef], closeTimeout: Duration, pollTimeout: Duration) {
  def withGroupId(groupId: String): ConsumerSettings =
    copy(properties = properties + ("group.id" -> groupId))

  def withBootstrapServers(servers: List[String]): ConsumerSettings =
    copy(properties = properties + ("bootstrap.servers" -> servers.mkString(",")))
}
