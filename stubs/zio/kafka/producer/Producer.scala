// Small replacement of the zio-kafka library for this project, handing calls on to kafka-clients.
package zio.kafka.producer

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.ByteArraySerializer
import zio.{Scope, ZIO}

import scala.jdk.CollectionConverters._

/** A Java producer, open for the life of its scope. */
final class Producer private (producer: KafkaProducer[Array[Byte], Array[Byte]])

object Producer {

  /** Opens a Java producer for these settings, closed with the settings' close timeout when the scope ends. */
  def make(settings: ProducerSettings): ZIO[Scope, Throwable, Producer] =
    ZIO
      .acquireRelease(
        ZIO.attempt(
          new KafkaProducer[Array[Byte], Array[Byte]](
            settings.properties.asJava,
            new ByteArraySerializer,
            new ByteArraySerializer
          )
        )
      )(p => ZIO.attemptBlocking(p.close(settings.closeTimeout)).orDie)
      .map(new Producer(_))
}
