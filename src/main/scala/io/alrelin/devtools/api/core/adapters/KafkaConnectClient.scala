/*
 * Wraps a Sourcelab Kafka Connect client. Each call runs on ZIO's blocking pool, and its
 * exceptions become Task failures.
 */
package io.alrelin.devtools.api.core.adapters

import org.sourcelab.kafka.connect.apiclient.KafkaConnectClient as SourcelabClient
import org.sourcelab.kafka.connect.apiclient.request.dto.{ConnectorsWithExpandedMetadata, ConnectorsWithExpandedStatus}
import zio.{Task, ZIO}

/** A Kafka Connect cluster's REST API. */
trait KafkaConnectClient {
  def getDeployedConnectors: Task[ConnectorsWithExpandedMetadata]
  def getDeployedConnectorsWithStatus: Task[ConnectorsWithExpandedStatus]
}

class KafkaConnectClientLive(client: SourcelabClient) extends KafkaConnectClient {
  /**
   * Returns the Sourcelab result as it comes, without conversion.
   */
  override def getDeployedConnectors: Task[ConnectorsWithExpandedMetadata] =
    ZIO.attemptBlocking(client.getConnectorsWithAllExpandedMetadata)

  override def getDeployedConnectorsWithStatus: Task[ConnectorsWithExpandedStatus] =
    // The same, with each connector's status expanded instead of its metadata.
    ZIO.attemptBlocking(client.getConnectorsWithExpandedStatus)
}
