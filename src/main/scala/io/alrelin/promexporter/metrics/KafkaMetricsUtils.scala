/*
 * Removes the labelled children of a collector whose label values match a predicate, inside a ZIO
 * Task so that failures become task errors.
 */
package io.alrelin.promexporter.metrics

import io.prometheus.client.SimpleCollector
import zio.{Task, ZIO}

import scala.jdk.CollectionConverters.*

object KafkaMetricsUtils:
  def removeOldLabels[A](filter: List[String] => Boolean, metric: SimpleCollector[A]): Task[Unit] =
    ZIO.attempt:
      val existingLabels =
        // The Set removes duplicates, since one child may emit several samples with the same label
        // values.
        metric.collect().asScala.flatMap(_.samples.asScala).map(_.labelValues.asScala.toList).toSet
      val labelsToRemove = existingLabels.filter(filter)
      labelsToRemove.foreach(labels => metric.remove(labels: _*))
