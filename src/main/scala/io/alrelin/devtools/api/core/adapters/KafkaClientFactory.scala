/*
 * Builds the clients that talk to a cluster's brokers, Kafka Connect and schema registry, each
 * wrapped in a layer. The live factory owns a scope and two synchronized maps. Admin and schema
 * registry clients are cached by their connection params, so equal params share one client, while
 * a Kafka Connect client is built anew on every call. trustStore turns PEM certificates into the
 * key store that the Kafka Connect and schema registry clients trust.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.devtools.api.common.model.{ConfluentSchemaRegistryConnectionParams, KafkaConnectConnectionParams, KafkaConnectionParams}
import org.sourcelab.kafka.connect.apiclient.{Configuration, KafkaConnectClient as SourcelabClient}
import zio.kafka.admin.AdminClientSettings
import zio.{Duration, Ref, Scope, Task, TaskLayer, ULayer, ZIO, ZLayer}

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.net.http.HttpClient
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.{SSLContext, TrustManagerFactory}
import scala.jdk.CollectionConverters.*

/** Makes the clients of a cluster's servers; "cached" clients are made once per distinct params and kept. */
trait KafkaClientFactory {
  def makeCachedZioAdminClient(params: KafkaConnectionParams): TaskLayer[ZioAdminClientCentraliser]
  def makeKafkaConnectClient(params: KafkaConnectConnectionParams, requestTimeout: Option[Duration]): TaskLayer[KafkaConnectClient]
  def makeCachedConfluentSchemaRegistryClient(params: ConfluentSchemaRegistryConnectionParams): TaskLayer[ConfluentSchemaRegistryClient]
}

object KafkaClientFactory {
  val live: ULayer[KafkaClientFactory] = ZLayer.scoped(for {
    scope    <- ZIO.scope
    admins   <- Ref.Synchronized.make(Map.empty[KafkaConnectionParams, ZioAdminClientCentraliser])
    registry <- Ref.Synchronized.make(Map.empty[ConfluentSchemaRegistryConnectionParams, ConfluentSchemaRegistryClient])
  } yield new KafkaClientFactoryLive(scope, admins, registry))

  /** A trust store holding the given PEM certificates. */
  private[adapters] def trustStore(pems: List[KafkaServerCaPem]): KeyStore = {
    val store = KeyStore.getInstance(KeyStore.getDefaultType)
    // load(null, null) initialises an empty store, and it must come before setCertificateEntry.
    store.load(null, null)
    val certificates = CertificateFactory.getInstance("X.509")
    // One PEM may hold several certificates, and aliases count across all PEMs: PEMs of two and
    // one certificates give ca-0, ca-1 and ca-2.
    pems.flatMap(pem => certificates.generateCertificates(new ByteArrayInputStream(pem.getBytes)).asScala).zipWithIndex.foreach {
      case (certificate, i) => store.setCertificateEntry(s"ca-$i", certificate)
    }
    store
  }
}

class KafkaClientFactoryLive(
    scope: Scope,
    admins: Ref.Synchronized[Map[KafkaConnectionParams, ZioAdminClientCentraliser]],
    registries: Ref.Synchronized[Map[ConfluentSchemaRegistryConnectionParams, ConfluentSchemaRegistryClient]]
) extends KafkaClientFactory {

  private def cached[K, V](ref: Ref.Synchronized[Map[K, V]], key: K)(make: Task[V]): Task[V] =
    // modifyZIO holds the map's lock while make runs, so concurrent callers with the same key wait
    // for one client rather than building two. If make fails, the map is left as it was.
    ref.modifyZIO(clients => clients.get(key).fold(make.map(client => client -> clients.updated(key, client)))(client => ZIO.succeed(client -> clients)))

  override def makeCachedZioAdminClient(params: KafkaConnectionParams): TaskLayer[ZioAdminClientCentraliser] =
    // scope.extend ties the admin client to the factory's scope, so it outlives the returned layer
    // and closes only with the factory.
    ZLayer(cached(admins, params)(scope.extend(ZioAdminClientCentraliser.make(AdminClientSettings(params.bootstrapServers, properties = params.properties)))))

  override def makeKafkaConnectClient(params: KafkaConnectConnectionParams, requestTimeout: Option[Duration]): TaskLayer[KafkaConnectClient] =
    ZLayer(ZIO.attemptBlocking {
      val configuration = new Configuration(params.url)
      // Timeouts are truncated to whole seconds, so 1500 ms becomes 1.
      requestTimeout.foreach(timeout => configuration.useRequestTimeoutInSeconds(timeout.toSeconds.toInt))
      if (params.pems.nonEmpty) {
        // Each call writes its trust store to a new temporary file, which is deleted when the JVM
        // exits. The same password is used to write the store and to read it back.
        val file = File.createTempFile("kafka-connect-trust", ".p12")
        file.deleteOnExit()
        val out = new FileOutputStream(file)
        try KafkaClientFactory.trustStore(params.pems).store(out, "changeit".toCharArray)
        finally out.close()
        configuration.useTrustStore(file, "changeit")
      }
      new KafkaConnectClientLive(new SourcelabClient(configuration))
    })

  override def makeCachedConfluentSchemaRegistryClient(params: ConfluentSchemaRegistryConnectionParams): TaskLayer[ConfluentSchemaRegistryClient] =
    ZLayer(cached(registries, params)(ZIO.attempt {
      val http = HttpClient.newBuilder()
      // With PEMs, the context trusts only those certificates; without them, the client keeps the
      // default SSL context.
      if (params.pems.nonEmpty) {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
        trust.init(KafkaClientFactory.trustStore(params.pems))
        val context = SSLContext.getInstance("TLS")
        context.init(null, trust.getTrustManagers, null)
        http.sslContext(context)
      }
      new ConfluentSchemaRegistryClientLive(http.build(), params.schemaRegistry.url)
    }))
}
