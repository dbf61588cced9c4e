// Small replacement of the zio-kafka library for this project, handing calls on to kafka-clients.
package zio.kafka.admin

import zio.{Duration, durationInt}

/** `properties` are Kafka admin client properties; `bootstrapServers` sets "bootstrap.servers" over them. */
final case class AdminClientSettings(
    bootstrapServers: List[String],
    closeTimeout: Duration = 30.seconds,
    properties: Map[String, AnyRef] = Map.empty
) {
  def driverSettings: Map[String, AnyRef] =
    properties + ("bootstrap.servers" -> bootstrapServers.mkString(","))
}
