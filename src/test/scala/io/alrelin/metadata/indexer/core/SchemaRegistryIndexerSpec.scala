/*
 * Runs the schema-registry indexer against a registry server started on a local port for the first
 * test. Subjects are registered over HTTP, one cluster row points at the registry, and two runs
 * sharing one filter state must store subjects, versions and schemas, then drop a subject removed
 * from the registry. A cluster without a registry URL must yield None with no saved run, and an
 * unreachable registry must fail and save a failed run with a message.
 */
package io.alrelin.metadata.indexer.core

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType
import io.alrelin.metadata.db.TestCluster
import io.alrelin.metadata.db.models.IndexKind
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.indexer.core.SchemaRegistryIndexer.{FilterState, IndexationError, Result}
import io.alrelin.testkit.TestKafka
import io.circe.Json
import org.junit.runner.RunWith
import schemaregistry.SchemaRegistryStandIn
import zio.*
import zio.test.*
import zio.test.Assertion.*
import zio.test.junit.ZTestJUnitRunner

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

@RunWith(classOf[ZTestJUnitRunner])
class SchemaRegistryIndexerSpec extends ZIOSpecDefault {
  /**
   * The registry server listens on this port, and its URL is what the indexed cluster rows store.
   */
  private val port = 16195
  private val url  = s"http://localhost:$port"
  private val http = HttpClient.newHttpClient()

  /**
   * Returns only the HTTP status code, which the tests ignore; a refused connection fails the
   * effect.
   */
  private def call(method: String, path: String, body: String = "") = ZIO.attemptBlocking(
    http.send(HttpRequest.newBuilder(URI.create(url + path)).method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
      HttpResponse.BodyHandlers.ofString()).statusCode)
  /**
   * Posts a schema with its type as JSON, which registers a new version of the subject.
   */
  private def register(subject: String, schemaType: String, schema: String) =
    call("POST", s"/subjects/$subject/versions", Json.obj("schema" -> Json.fromString(schema), "schemaType" -> Json.fromString(schemaType)).noSpaces)

  // Indexes the cluster of a fresh console row, as the task does: a state shared by the runs, one scope per run
  private def indexer(registry: Option[String]) = for {
    // The bootstrap address is never contacted; only the registry URL, or its absence, matters for
    // this indexer.
    k       <- TestKafka.registerCluster("localhost:1", schemaRegistryUrl = registry)
    cluster <- ZIO.serviceWithZIO[KafkaClusterService](_.getById(k.id))
    repo    <- ZIO.service[SchemaMetadataRepository]
    index   <- ZIO.service[IndexRepository]
    // The filter state is made once here and shared by every call of the returned effect, so a
    // second run sees the first run's state.
    state   <- Ref.make(FilterState())
  } yield (k, repo, index, ZIO.scoped(SchemaRegistryIndexer.run(repo, index, cluster, state)))

  /**
   * Two different Order schemas, so orders gets two versions with distinct schema ids.
   */
  private val (avro1, avro2) = ("""{"type":"record","name":"Order","fields":[]}""", """{"type":"record","name":"Order","fields":[{"name":"id","type":"int"}]}""")
  private val json           = """{"type":"object"}"""

  def spec = suite("SchemaRegistryIndexer.run")(
    test("stores subjects, versions and AVRO and JSON schemas and saves the run; the next run removes a subject deleted from the registry") {
      ZIO.scoped(for {
        // The server lives as long as the test's scope and is stopped with no delay when the scope
        // closes.
        _        <- ZIO.acquireRelease(ZIO.attempt(SchemaRegistryStandIn.start(port)))(server => ZIO.succeed(server.stop(0)))
        // Registration order sets the ids: avro1 is 1, avro2 is 2 and json is 3, and "gone" reuses
        // id 1 because its schema equals avro1.
        _        <- register("orders", "AVRO", avro1) *> register("orders", "AVRO", avro2) *> register("users", "JSON", json) *> register("gone", "AVRO", avro1)
        (k, repo, index, run) <- indexer(Some(url))
        // Three distinct schemas and three subjects are counted, as the first result shows.
        first    <- run
        subjects <- repo.getSubjects(k.slug)
        versions <- repo.getSubjectVersions(k.slug)
        schemas  <- repo.getSubjectsSchema(k.slug)
        last     <- index.getLastIndexedTime(k.id, IndexKind.Schemas)
        // Deleting the subject in the registry is what the second run has to mirror.
        _        <- call("DELETE", "/subjects/gone")
        // The schema count stays 3 because schema 1 is still used by orders' version 1; only the
        // subject count drops to 2.
        second   <- run
        left     <- repo.getSubjects(k.slug)
      } yield assertTrue(
        first == Some(Result(subjectSchemasCount = 3, subjectsCount = 3)),
        subjects.map(_.subject).toSet == Set("orders", "users", "gone"),
        versions.map(v => (v.subject, v.version, v.schemaId)).toSet == Set(("orders", 1, 1), ("orders", 2, 2), ("users", 1, 3), ("gone", 1, 1)),
        schemas.map(s => (s.schemaId, s.`type`, s.schema)).toSet == Set((1, SchemaType.AVRO, avro1), (2, SchemaType.AVRO, avro2), (3, SchemaType.JSON, json)),
        last.nonEmpty,
        second == Some(Result(subjectSchemasCount = 3, subjectsCount = 2)),
        left.map(_.subject).toSet == Set("orders", "users")
      ))
    },
    test("a cluster without schema registry gives None and saves no run") {
      for {
        (k, _, index, run) <- indexer(None)
        result             <- run
        last               <- index.getLastIndexedTime(k.id, IndexKind.Schemas)
      } yield assertTrue(result.isEmpty, last.isEmpty)
    },
    test("an unreachable registry fails with IndexationError and saves a failed run with its message") {
      for {
        (k, _, _, run) <- indexer(Some("http://localhost:2"))
        exit           <- run.exit
        // Reads the single run row saved for this cluster: a false success flag and its error
        // message.
        saved          <- TestCluster.exec(sql"SELECT success, error_message FROM cdk_governance_metadata.index_runs WHERE __cluster_id = ${k.id}".query[(Boolean, String)].unique)
      } yield assert(exit)(fails(isSubtype[IndexationError](anything))) && assertTrue(!saved._1, saved._2.nonEmpty)
    }
  ).provideShared(GovernanceMetadataDataSource.layer, PostgresSchemaMetadataRepository.layer, PostgresIndexRepository.layer, TestKafka.connections)
}
