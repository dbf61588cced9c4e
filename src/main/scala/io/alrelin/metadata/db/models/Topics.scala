/*
 * Models a stored topic row and the codecs for its jsonb columns. Topic labels are a map from
 * label key to string, and doobie reads and writes them as Postgres jsonb. Reads decode a JSON
 * object and then check each key. Topic configs are read the same way, decoding keys and values
 * straight from the JSON.
 */
package io.alrelin.metadata.db.models

import cats.implicits._
import doobie.postgres.circe.jsonb.implicits.{jsonbGet, jsonbPut}
import doobie.util.{Get, Put}
import io.circe.syntax.EncoderOps
import io.circe.Json
import io.alrelin.core.domain.catalog.{AlrelinLabel, LabelKey}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.{TopicConfigKey, TopicConfigValue, TopicName}
import zio.prelude.Subtype

final case class Topics(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    cluster: ClusterSlug,
    topic: TopicName,
    replicationFactor: Int,
    labels: Topics.Labels = Topics.Labels.empty
) {

  /**
   * Returns a copy, so the original row is unchanged; an existing application label is replaced,
   * not duplicated.
   */
  def withApplication(applicationName: String): Topics =
    copy(labels = Topics.Labels.+(labels)(AlrelinLabel.Application.label, applicationName))

  def withApplicationInstance(applicationInstanceName: String): Topics =
    copy(labels = Topics.Labels.+(labels)(AlrelinLabel.ApplicationInstance.label, applicationInstanceName))

}

object Topics {
  object Labels extends Subtype[Map[LabelKey, String]] {
    /**
     * The traverse stops at the first key that extractLabelKey rejects, so one bad key fails the
     * whole column read with that message.
     */
    implicit val doobieGet: Get[Labels.Type] = Get[Json]
      .temap(json =>
        json
          .as[Map[String, String]]
          .left
          .map(_.message)
          .flatMap(map => map.toList.traverse(kv => LabelKey.extractLabelKey(kv._1).map(_ -> kv._2)).map(_.toMap))
          .map(Labels.wrap)
      )

    implicit val doobiePut: Put[Labels.Type] = Put[Json].contramap[Labels.Type](value => Labels.unwrap(value).asJson)

    def empty: Type = wrap(Map.empty)

    /**
     * Map addition replaces any existing value for the same key, so adding a key twice keeps only
     * the last value.
     */
    extension (labels: Labels) def +(label: LabelKey, value: String): Type = wrap(Labels.unwrap(labels) + (label -> value))
  }
  type Labels = Labels.Type

  object TopicConfigs extends Subtype[Map[TopicConfigKey, TopicConfigValue]] {
    /**
     * Circe decoding failures are turned into their message so temap reports them as a read error.
     */
    implicit val doobieGet: Get[TopicConfigs.Type] = Get[Json].temap(json =>
      json
        .as[Map[TopicConfigKey, TopicConfigValue]]
        .map(map => TopicConfigs.wrap(map))
        .left
        .map(_.message)
    )
  }
  type TopicConfigs = TopicConfigs.Type
}
