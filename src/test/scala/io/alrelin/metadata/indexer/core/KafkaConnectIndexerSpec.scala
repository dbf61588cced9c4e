/*
 * Starts a standalone Kafka Connect worker on the embedded broker and waits until its single
 * file-source connector's task is running. Two connect rows are then stored for a registered
 * cluster: "live" points at that worker and "dead" points at an address where nothing listens. A
 * single indexer run then has to store the live worker's connector, configuration and task, set
 * the Prometheus task gauges and record when the Connects index last ran. The worker is a shared
 * layer, so it starts once for the suite and stops when the suite's scope closes.
 */
package io.alrelin.metadata.indexer.core

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.metadata.db.TestCluster
import io.alrelin.metadata.db.models.{ConnectorTasks, Connectors, IndexKind}
import io.alrelin.metadata.db.repository.*
import io.alrelin.promexporter.metrics.KafkaMetrics.kafkaMetricsRegistry
import io.alrelin.testkit.TestKafka
import io.circe.Json
import io.circe.parser.parse
import org.apache.kafka.connect.cli.ConnectStandalone
import org.junit.runner.RunWith
import zio.*
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.util.UUID
import scala.jdk.CollectionConverters.*

@RunWith(classOf[ZTestJUnitRunner])
class KafkaConnectIndexerSpec extends ZIOSpecDefault {
  /**
   * The worker listens on this URL, and the "live" connect row stores the same URL, so the indexer
   * reaches the worker through its database row.
   */
  private val url       = "http://localhost:16193"
  private val connector = "lines"
  /**
   * One JDK HTTP client is shared by every REST call to the worker.
   */
  private val http      = HttpClient.newHttpClient()

  /**
   * Sends a JSON request and returns the response body as text; it blocks, so it runs on ZIO's
   * blocking pool.
   */
  private def call(method: String, path: String, body: String = "") = ZIO.attemptBlocking(
    http.send(HttpRequest.newBuilder(URI.create(url + path)).method(method, HttpRequest.BodyPublishers.ofString(body))
      .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString()).body)

  // A standalone Connect worker on the embedded broker, with one FileStreamSource connector whose task runs; gives its file
  private val worker: TaskLayer[Path] = ZLayer.scoped(for {
    // The temporary directory holds both the file the connector reads and the worker's offsets
    // file.
    dir  <- ZIO.attemptBlocking(Files.createTempDirectory("connect"))
    // The file has one line, which gives the source task something to read.
    file <- ZIO.attemptBlocking(Files.writeString(dir.resolve("lines.txt"), "a line\n"))
    // acquireRelease stops the worker when the layer's scope closes; a failing stop becomes a
    // defect instead of a test failure.
    _ <- ZIO.acquireRelease(ZIO.attemptBlocking(new ConnectStandalone().startConnect(Map(
           "bootstrap.servers"            -> TestKafka.bootstrapServers,
           "key.converter"                -> "org.apache.kafka.connect.storage.StringConverter",
           "value.converter"              -> "org.apache.kafka.connect.storage.StringConverter",
           "offset.storage.file.filename" -> dir.resolve("offsets").toString,
           "listeners"                    -> url,
           "plugin.discovery"             -> "service_load"
         ).asJava)))(connect => ZIO.attemptBlocking(connect.stop()).orDie)
    // Declares one task that copies the file into the "lines" topic.
    config = Json.obj("connector.class" -> Json.fromString("org.apache.kafka.connect.file.FileStreamSourceConnector"),
               "tasks.max" -> Json.fromString("1"), "file" -> Json.fromString(file.toString), "topic" -> Json.fromString("lines"))
    // A PUT on the config path creates the connector when it does not exist yet.
    _ <- call("PUT", s"/connectors/$connector/config", config.noSpaces)
    // Reads the state of the first task in the status JSON; it yields None while the body does not
    // parse or the task list is still empty.
    taskState = call("GET", s"/connectors/$connector/status")
                  .map(parse(_).toOption.flatMap(_.hcursor.downField("tasks").downArray.get[String]("state").toOption))
    // Uses the live clock because the test clock only moves when a test adjusts it, so the 200 ms
    // polling would never fire; the layer fails after one minute if no task reports RUNNING.
    _ <- ZIO.withClock(Clock.ClockLive)(taskState.repeat(Schedule.spaced(200.millis) *> Schedule.recurUntil(_.contains("RUNNING")))
           .timeoutFail(new RuntimeException("connector task not running"))(1.minute))
  } yield file)

  def spec = suite("KafkaConnectIndexer.run")(
    test("stores a live worker's connectors, configs and tasks, sets the task gauges and saves the run; a dead connect counts as empty") {
      val (live, dead) = (KafkaConnectId(UUID.randomUUID()), KafkaConnectId(UUID.randomUUID()))
      for {
        file    <- ZIO.service[Path]
        k       <- TestKafka.registerCluster()
        // Stores the two connect rows directly in the console schema: one at the worker's URL and
        // one at an address that cannot be reached.
        _       <- TestCluster.exec(sql"""INSERT INTO cdk_console.kafka_connects (id, cluster_id, slug, url)
                                          VALUES ($live, ${k.id}, 'live', $url), ($dead, ${k.id}, 'dead', 'http://localhost:1')""".update.run)
        cluster <- ZIO.serviceWithZIO[KafkaClusterService](_.getById(k.id))
        repo    <- ZIO.service[ConnectMetadataRepository]
        index   <- ZIO.service[IndexRepository]
        // The indexer runs inside its own scope, so whatever it opens is released before the
        // stored rows are read.
        result  <- ZIO.scoped(KafkaConnectIndexer.run(repo, index, cluster))
        conns   <- repo.getConnectors(k.id)
        confs   <- repo.getConnectorConfigs(k.id)
        tasks   <- repo.getConnectorTasks(k.id)
        last    <- index.getLastIndexedTime(k.id, IndexKind.Connects)
      } yield {
        // Reads a gauge for the live worker's connector; the registry returns null for an unknown
        // series, which Option turns into None. The cluster_name label carries the cluster id and
        // cluster_id carries the slug, matching the labels the indexer writes.
        def gauge(name: String) = Option(kafkaMetricsRegistry.getSampleValue(name,
          Array("cluster_name", "cluster_id", "connect_cluster_id", "connector"), Array(k.id.toString, k.slug, "live", connector)))
        assertTrue(
          result == KafkaConnectIndexer.Result(2, 1, 1),
          conns == List(Connectors(k.org, k.id, k.slug, live, KafkaConnectSlug("live"), connector, "source", Some("RUNNING"))),
          confs.map(c => c.key -> c.value).toMap.get("file") == Some(file.toString),
          tasks == List(ConnectorTasks(k.org, k.id, k.slug, live, KafkaConnectSlug("live"), connector, 0, "RUNNING", None)),
          gauge("kafka_connect_total_tasks") == Some(1.0),
          gauge("kafka_connect_failed_tasks") == Some(0.0),
          last.nonEmpty
        )
      }
    }
  ).provideShared(worker, GovernanceMetadataDataSource.layer, PostgresConnectMetadataRepository.layer, PostgresIndexRepository.layer, TestKafka.connections)
}
