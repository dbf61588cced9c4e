// Stand-in for a Schema Registry server, used by tests and local runs: the REST calls the project makes
// (subjects, versions, register, delete), kept in memory, on the JDK's HTTP server with circe for JSON.
package schemaregistry

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.mutable

/** In-memory store: schema ids are global per (type, text); versions count per subject from 1. */
final class SchemaStore {
  private val ids      = mutable.HashMap.empty[(String, String), Int]
  private val byId     = mutable.ArrayBuffer.empty[(String, String)] // id - 1 -> (type, text)
  private val subjects = mutable.LinkedHashMap.empty[String, Vector[(Int, Int)]] // subject -> (version, id)

  def subjectNames: List[String] = synchronized(subjects.keys.toList)

  def versions(subject: String): Option[List[Int]] = synchronized(subjects.get(subject).map(_.map(_._1).toList))

  /** (version, id, schemaType, schema) of a version, or of the latest one when `version` is None. */
  def get(subject: String, version: Option[Int]): Option[(Int, Int, String, String)] = synchronized {
    subjects.get(subject).flatMap(vs => version.fold(vs.lastOption)(v => vs.find(_._1 == v))).map { (v, id) =>
      val (tpe, text) = byId(id - 1)
      (v, id, tpe, text)
    }
  }

  def register(subject: String, schemaType: String, schema: String): Int = synchronized {
    // Any schema text is stored as given, with no parsing and no compatibility check against the
    // subject's earlier versions. Confluent Schema Registry instead rejects an invalid schema with
    // 42201, and an incompatible one with 409 under its default compatibility setting.
    val id = ids.getOrElseUpdate((schemaType, schema), { byId += ((schemaType, schema)); byId.size })
    val vs = subjects.getOrElse(subject, Vector.empty)
    if (!vs.exists(_._2 == id)) subjects(subject) = vs :+ (vs.lastOption.fold(1)(_._1 + 1), id)
    id
  }

  def delete(subject: String): Option[List[Int]] = synchronized(subjects.remove(subject).map(_.map(_._1).toList))
}

object SchemaRegistryStandIn {
  private val ContentType = "application/vnd.schemaregistry.v1+json"
  private val SchemaTypes = Set("AVRO", "JSON", "PROTOBUF")

  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(8081)
    start(port)
    println(s"Schema registry stand-in listening on port $port")
  }

  /** Starts a server with an empty store; the caller stops it with `.stop(0)`. */
  def start(port: Int): HttpServer = {
    val store  = new SchemaStore
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", exchange => handle(store, exchange))
    server.start()
    server
  }

  private def error(status: Int, code: Int, message: String): (Int, Json) =
    status -> Json.obj("error_code" -> Json.fromInt(code), "message" -> Json.fromString(message))

  private val subjectNotFound = error(404, 40401, "Subject not found.")

  private def decode(segment: String): String = URLDecoder.decode(segment.replace("+", "%2B"), UTF_8)

  private def handle(store: SchemaStore, exchange: HttpExchange): Unit = {
    val (status, body) =
      try route(store, exchange.getRequestMethod, exchange.getRequestURI.getRawPath.split('/').toList.filter(_.nonEmpty).map(decode), exchange)
      catch { case e: Exception => error(500, 50001, s"Error in the backend data store: ${e.getMessage}") }
    val bytes = body.noSpaces.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", ContentType)
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def route(store: SchemaStore, method: String, path: List[String], exchange: HttpExchange): (Int, Json) =
    (method, path) match {
      case ("GET", List("subjects")) =>
        200 -> Json.fromValues(store.subjectNames.map(Json.fromString))

      case ("GET", List("subjects", subject, "versions")) =>
        store.versions(subject).fold(subjectNotFound)(vs => 200 -> Json.fromValues(vs.map(Json.fromInt)))

      case ("GET", List("subjects", subject, "versions", version)) =>
        val wanted = if (version == "latest") Some(None) else version.toIntOption.filter(_ > 0).map(Some(_))
        wanted match {
          case None                                      => error(422, 42202, "The specified version is not a valid version id.")
          case Some(_) if store.versions(subject).isEmpty => subjectNotFound
          case Some(v) =>
            store.get(subject, v).fold(error(404, 40402, "Version not found.")) { (ver, id, tpe, text) =>
              200 -> Json.obj(
                "subject"    -> Json.fromString(subject),
                "version"    -> Json.fromInt(ver),
                "id"         -> Json.fromInt(id),
                "schemaType" -> Json.fromString(tpe),
                "schema"     -> Json.fromString(text)
              )
            }
        }

      case ("POST", List("subjects", subject, "versions")) =>
        val request = parse(new String(exchange.getRequestBody.readAllBytes(), UTF_8)).toOption
        val schema  = request.flatMap(_.hcursor.get[String]("schema").toOption)
        val tpe     = request.flatMap(_.hcursor.get[String]("schemaType").toOption).getOrElse("AVRO")
        (schema, SchemaTypes(tpe)) match {
          case (None, _)        => error(422, 42201, "Invalid schema: a \"schema\" string is required.")
          case (_, false)       => error(422, 42201, s"Invalid schema type $tpe.")
          case (Some(text), _) => 200 -> Json.obj("id" -> Json.fromInt(store.register(subject, tpe, text)))
        }

      // Removes the subject outright, and any query string such as permanent=true is ignored. In
      // Confluent Schema Registry this call is a soft delete by default.
      case ("DELETE", List("subjects", subject)) =>
        store.delete(subject).fold(subjectNotFound)(vs => 200 -> Json.fromValues(vs.map(Json.fromInt)))

      case _ => error(404, 404, "HTTP 404 Not Found")
    }
}
