/*
 * Indexes the connectors deployed on one Kafka Connect cluster into database row models and
 * updates per-connector task gauges. index fetches the deployed connectors, and makes a second
 * fetch with expanded statuses only when some connector has no status. It then turns each
 * definition and its status into one connector row plus its config and task rows through
 * transformDefinition. The rows are gathered into a Result, and updateMetrics runs last on that
 * Result's tasks before the Result is returned.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.{KafkaCluster, KafkaConnectWithId}
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient
import io.alrelin.metadata.db.models.{ConnectorConfigs, ConnectorTasks, Connectors}
import io.alrelin.metadata.indexer.core.service.IndexClusterMetrics.getDeployedConnectorsDuration
import io.alrelin.promexporter.metrics.KafkaMetrics.KafkaConnectMetrics
import org.sourcelab.kafka.connect.apiclient.request.dto.{ConnectorDefinition, ConnectorStatus}
import zio.{Task, ZIO}

import scala.jdk.CollectionConverters._

object ConnectorsIndexations {

  def index(
      cluster: KafkaCluster,
      kafkaConnect: KafkaConnectWithId,
      client: KafkaConnectClient
  ): Task[Result] = for {
    // The call is timed only to log its duration at debug level; the timing is then dropped so
    // only the response moves on.
    response <- client.getDeployedConnectors.timed
      .tap { case (time, _) =>
        ZIO.logDebug(s"retrieving deployed connectors for cluster ${cluster.clusterSlug} and connect ${kafkaConnect.slug} took $time")
      }
      .map(_._2) @@ getDeployedConnectorsDuration(
      cluster,
      kafkaConnect
    )
    definitions = response.getAllDefinitions.asScala
    responseWithGuaranteedStatus <-
      // if at least one connector has no status, fetch all connectors with expanded statuses
      if (definitions.exists(definition => response.getStatusForConnector(definition.getName) == null))
        // A single connector without a status is enough to trigger this full refetch; otherwise
        // the first response is reused and no second request is made.
        client.getDeployedConnectorsWithStatus
      else ZIO.succeed(response)
    // Names always come from the first response. Only statuses are read from the second one, so
    // connectors that appear only there, or that have no status there, are skipped.
    mappedConnectors = definitions.flatMap(definition =>
      Option(responseWithGuaranteedStatus.getStatusForConnector(definition.getName)).map(status =>
        transformDefinition(
          cluster,
          kafkaConnect,
          definition,
          status
        )
      )
    )
    (c, configs, tasks) = mappedConnectors.foldLeft(
      (List.empty[Connectors], List.empty[ConnectorConfigs], List.empty[ConnectorTasks])
    ) { case ((connectors, configs, tasks), (newConnector, newConfigs, newTasks)) =>
      (newConnector :: connectors, configs ++ newConfigs, tasks ++ newTasks)
    }
    // Prepending reverses the connector order relative to the definitions, while configs and tasks
    // keep it. The Result arguments put tasks before configs.
    result = Result(c, tasks, configs)
    // Metrics are set only after the whole Result is built, and a failure here fails the entire
    // index call.
    _ <- updateMetrics(cluster, kafkaConnect, result)
  } yield result

  private def transformDefinition(
      cluster: KafkaCluster,
      kafkaConnect: KafkaConnectWithId,
      connector: ConnectorDefinition,
      status: ConnectorStatus
  ): (Connectors, List[ConnectorConfigs], List[ConnectorTasks]) = {
    // The connector state is an Option read from the status map's "state" key, so a missing key
    // gives None instead of failing.
    val connectors = Connectors(
      cluster.organizationId,
      cluster.id,
      cluster.clusterSlug,
      kafkaConnect.id,
      kafkaConnect.slug,
      connector.getName,
      connector.getType,
      status.getConnector.asScala.get("state")
    )
    // Each config entry becomes one row, so a connector with an empty config adds no config rows.
    val configs = connector.getConfig.asScala.map { case (k, v) =>
      ConnectorConfigs(
        cluster.organizationId,
        cluster.id,
        cluster.clusterSlug,
        kafkaConnect.id,
        kafkaConnect.slug,
        connector.getName,
        k,
        v
      )
    }.toList
    // A null task trace becomes None through Option.
    val tasks = status.getTasks.asScala.map { task =>
      ConnectorTasks(
        cluster.organizationId,
        cluster.id,
        cluster.clusterSlug,
        kafkaConnect.id,
        kafkaConnect.slug,
        connector.getName,
        task.getId,
        task.getState,
        Option(task.getTrace)
      )
    }.toList

    (connectors, configs, tasks)
  }

  private def updateMetrics(cluster: KafkaCluster, kafkaConnect: KafkaConnectWithId, result: Result): Task[Unit] =
    // Connectors with no tasks are never grouped, so their gauges are left untouched. For example,
    // three tasks with one FAILED set total to 3 and failed to 1.
    ZIO.foreachDiscard(result.connectorTasks.groupBy(task => (task.cluster, task.connectClusterId, task.name))) {
      case ((_, _, name), tasks) =>
        for {
          _ <- KafkaConnectMetrics.ConnectorTotalTasksMetric.set(
            cluster.id,
            cluster.clusterSlug,
            kafkaConnect.slug,
            name,
            tasks.size
          )
          _ <- KafkaConnectMetrics.ConnectorFailedTasksMetric.set(
            cluster.id,
            cluster.clusterSlug,
            kafkaConnect.slug,
            name,
            tasks.count(_.state == "FAILED")
          )
        } yield ()
    }

  final case class Result(
      connectors: List[Connectors],
      connectorTasks: List[ConnectorTasks],
      connectorConfigs: List[ConnectorConfigs]
  )

  object Result {
    val empty: Result = Result(List.empty, List.empty, List.empty)
  }
}
