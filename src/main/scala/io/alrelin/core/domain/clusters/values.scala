/*
 * Subtypes of UUID and String for cluster values, two of which have helpers that turn stored text
 * into client input.
 */
package io.alrelin.core.domain.clusters

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.io.StringReader
import java.util.{Properties, UUID}
import scala.jdk.CollectionConverters.*

object values {
  object ClusterId extends Subtype[UUID] with ExtendedSub[UUID]
  type ClusterId = ClusterId.Type

  object ClusterSlug extends Subtype[String] with ExtendedSub[String]
  type ClusterSlug = ClusterSlug.Type

  object Color extends Subtype[String] with ExtendedSub[String]
  type Color = Color.Type

  /** Comma-separated host:port list. */
  object BootstrapServers extends Subtype[String] with ExtendedSub[String]
  type BootstrapServers = BootstrapServers.Type

  /** Extra Kafka client properties of a cluster, in Java properties format. */
  object KafkaClusterProperties extends Subtype[String] with ExtendedSub[String] {
    /**
     * Parses Java properties syntax: "a=1\nb = 2" gives Map(a -> 1, b -> 2). Comment lines are
     * skipped, a repeated key keeps its last value, and empty text gives an empty map.
     */
    def propertiesMap(properties: KafkaClusterProperties): Map[String, String] = {
      val parsed = new Properties()
      parsed.load(new StringReader(properties))
      parsed.asScala.toMap
    }
  }
  type KafkaClusterProperties = KafkaClusterProperties.Type

  /** A PEM certificate trusted to check servers. */
  object KafkaServerCaPem extends Subtype[String] with ExtendedSub[String] {
    /**
     * Wraps the stored PEM text unchanged, without parsing it.
     */
    def fromCert(certificate: Certificate): KafkaServerCaPem = wrap(certificate.encoded)
  }
  type KafkaServerCaPem = KafkaServerCaPem.Type
}
