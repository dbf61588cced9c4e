/*
 * Reads a schema registry over HTTP with the JDK client. getAllSchemas lists the subjects, then
 * each subject's versions, and then fetches each version one request at a time and streams it as a
 * SchemaWithSubject.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType
import io.circe.Decoder
import io.circe.parser.decode
import zio.stream.ZStream
import zio.{Task, ZIO}

import java.net.URLEncoder
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.URI
import java.nio.charset.StandardCharsets.UTF_8

/** A schema registry's REST API. */
trait ConfluentSchemaRegistryClient {

  /** Every version of every subject, with its schema. */
  def getAllSchemas(): ZStream[Any, Throwable, ConfluentSchemaRegistryClient.SchemaWithSubject]
}

object ConfluentSchemaRegistryClient {
  final case class SchemaWithSubject(subject: String, version: Int, id: Int, `type`: SchemaType, schema: String)

  /**
   * Decoded from the body of one version request, so its field names must match the registry's
   * JSON keys.
   */
  private[adapters] final case class Version(subject: String, version: Int, id: Int, schemaType: Option[String], schema: String) derives Decoder
}

class ConfluentSchemaRegistryClientLive(http: HttpClient, url: String) extends ConfluentSchemaRegistryClient {
  import ConfluentSchemaRegistryClient.*

  private def get[A: Decoder](path: String): Task[A] =
    ZIO.fromCompletableFuture(http.sendAsync(HttpRequest.newBuilder(URI.create(url.stripSuffix("/") + path)).build(), HttpResponse.BodyHandlers.ofString()))
      .flatMap { response =>
        // Only status 200 is decoded. Any other status fails with the status and body, and a body
        // that does not decode fails with circe's error.
        if (response.statusCode == 200) ZIO.fromEither(decode[A](response.body))
        else ZIO.fail(new RuntimeException(s"Schema registry answered ${response.statusCode} to GET $path: ${response.body}"))
      }

  override def getAllSchemas(): ZStream[Any, Throwable, SchemaWithSubject] =
    ZStream.fromIterableZIO(get[List[String]]("/subjects")).flatMap { subject =>
      // The subject is URL-encoded once and reused for the version list and for each version's
      // path.
      val path = s"/subjects/${URLEncoder.encode(subject, UTF_8)}/versions"
      ZStream.fromIterableZIO(get[List[Int]](path)).mapZIO(version => get[Version](s"$path/$version")).map { v =>
        // a registry leaves the type out for AVRO schemas
        SchemaWithSubject(v.subject, v.version, v.id, v.schemaType.fold(SchemaType.AVRO)(SchemaType.withName), v.schema)
      }
    }
}
