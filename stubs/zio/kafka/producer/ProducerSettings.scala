// Small replacement of the zio-kafka library for this project, handing calls on to kafka-clients.
package zio.kafka.producer

import zio.{Duration, durationInt}

/** `properties` are Kafka producer properties; `closeTimeout` bounds closing the producer. */
final case class ProducerSettings(properties: Map[String, AnyRef], closeTimeout: Duration = 30.seconds) {
  def withBootstrapServers(servers: List[String]): ProducerSettings =
    copy(properties = properties + ("bootstrap.servers" -> servers.mkString(",")))
}
