// Small replacement of the zio-kafka library for this project, handing calls on to kafka-clients.
package zio.kafka.consumer

import org.apache.kafka.clients.consumer.{CloseOptions, KafkaConsumer}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import zio.{Duration, Scope, Semaphore, Task, ZIO}

import scala.jdk.CollectionConverters._

/** A Java consumer used one call at a time, since KafkaConsumer is not thread-safe. */
final class Consumer private (consumer: KafkaConsumer[Array[Byte], Array[Byte]], lock: Semaphore) {

  private def withConsumer[A](f: KafkaConsumer[Array[Byte], Array[Byte]] => A): Task[A] =
    lock.withPermit(ZIO.attemptBlocking(f(consumer)))

  private def offsetsToScala(offsets: java.util.Map[TopicPartition, java.lang.Long]): Map[TopicPartition, Long] =
    offsets.asScala.map { case (tp, offset) => tp -> offset.longValue }.toMap

  /** With an infinite timeout the consumer's "default.api.timeout.ms" applies. */
  def beginningOffsets(
      partitions: Set[TopicPartition],
      timeout: Duration = Duration.Infinity
  ): Task[Map[TopicPartition, Long]] =
    withConsumer(c =>
      if (timeout == Duration.Infinity) c.beginningOffsets(partitions.asJava)
      else c.beginningOffsets(partitions.asJava, timeout)
    ).map(offsetsToScala)

  /** With an infinite timeout the consumer's "default.api.timeout.ms" applies. */
  def endOffsets(
      partitions: Set[TopicPartition],
      timeout: Duration = Duration.Infinity
  ): Task[Map[TopicPartition, Long]] =
    withConsumer(c =>
      if (timeout == Duration.Infinity) c.endOffsets(partitions.asJava)
      else c.endOffsets(partitions.asJava, timeout)
    ).map(offsetsToScala)

  private def close(timeout: Duration): Task[Unit] =
    withConsumer(_.close(CloseOptions.timeout(timeout)))
}

object Consumer {

  /** Opens a Java consumer for these settings, closed when the scope ends. */
  def make(settings: ConsumerSettings): ZIO[Scope, Throwable, Consumer] =
    ZIO.acquireRelease(
      for {
        lock     <- Semaphore.make(1)
        consumer <- ZIO.attempt(
                      new KafkaConsumer[Array[Byte], Array[Byte]](
                        settings.properties.asJava,
                        new ByteArrayDeserializer,
                        new ByteArrayDeserializer
                      )
                    )
      } yield new Consumer(consumer, lock)
    )(_.close(settings.closeTimeout).orDie)
}
