/*
 * Extends zio-kafka's LiveAdminClient with calls on the underlying Java Admin: consumer group
 * offsets and member removal, ACL listings, a controller count, and a broker's API versions
 * fetched over a raw socket. make creates the Java admin inside a Scope, so the admin closes when
 * that scope ends; KafkaClientFactoryLive extends the admin into its own scope.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.common.model.kafka.ControllerCount
import io.alrelin.devtools.api.common.types.cluster.{NodeId, TopicName}
import io.alrelin.devtools.api.core.model.acl.AclPrincipal
import org.apache.kafka.clients.admin as JAdmin
import org.apache.kafka.common.acl.{AccessControlEntryFilter, AclBindingFilter, AclOperation, AclPermissionType, AclBinding as JAclBinding}
import org.apache.kafka.common.protocol.{ApiKeys, ByteBufferAccessor}
import org.apache.kafka.common.requests.{ApiVersionsRequest, ApiVersionsResponse, RequestHeader, ResponseHeader}
import org.apache.kafka.common.resource.{PatternType, ResourcePatternFilter, ResourceType}
import zio.kafka.admin.{AdminClient, AdminClientSettings, LiveAdminClient}
import zio.kafka.admin.AdminClient.*
import zio.{Scope, Task, ZIO}

import java.io.{DataInputStream, DataOutputStream}
import java.net.Socket
import java.nio.ByteBuffer
import scala.jdk.CollectionConverters.*

/** The admin client plus the calls the console adds to it. */
trait ZioAdminClientCentraliser extends AdminClient {
  def listConsumerGroupOffsets(groups: Set[String]): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]]
  def removeMembersFromConsumerGroup(groupId: String): Task[Unit]
  def apiVersion(brokerId: NodeId): Task[ApiVersionsResponse]
  def allAcl: Task[List[JAclBinding]]
  def aclForTopic(topicName: TopicName): Task[List[JAclBinding]]
  def aclForPrincipal(aclPrincipal: AclPrincipal): Task[List[JAclBinding]]
  def controllerCount(nodes: List[Node]): Task[ControllerCount]
}

object ZioAdminClientCentraliser {
  def make(settings: AdminClientSettings): ZIO[Scope, Throwable, ZioAdminClientCentraliser] =
    AdminClient.makeJavaAdmin(settings).map(new ZioAdminClientCentraliserLive(_))
}

class ZioAdminClientCentraliserLive(underlying: JAdmin.Admin) extends LiveAdminClient(underlying) with ZioAdminClientCentraliser {

  override def listConsumerGroupOffsets(groups: Set[String]): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
    // An empty set returns at once without calling the broker; otherwise each group gets a default
    // spec.
    if (groups.isEmpty) ZIO.succeed(Map.empty)
    else listConsumerGroupOffsets(groups.map(_ -> new JAdmin.ListConsumerGroupOffsetsSpec()).toMap)

  /** Removes every member of the group. */
  override def removeMembersFromConsumerGroup(groupId: String): Task[Unit] =
    // all() fails when any member removal fails.
    fromKafkaFuture(underlying.removeMembersFromConsumerGroup(groupId, new JAdmin.RemoveMembersFromConsumerGroupOptions()).all()).unit

  /** Asks the broker for its API versions over a plain connection to its listener. */
  override def apiVersion(brokerId: NodeId): Task[ApiVersionsResponse] =
    fromKafkaFuture(underlying.describeCluster().nodes()).flatMap { nodes =>
      // Fails with NoSuchElementException when no broker in describeCluster has that id.
      ZIO.fromOption(nodes.asScala.find(_.id == brokerId)).orElseFail(new NoSuchElementException(s"No broker $brokerId"))
    }.flatMap { node =>
      ZIO.attemptBlocking {
        // The request uses the newest API_VERSIONS version that this client library knows, and the
        // response is parsed with that same version.
        val version = ApiKeys.API_VERSIONS.latestVersion()
        // The correlation id is fixed at 1 because the socket carries only this one request.
        val header  = new RequestHeader(ApiKeys.API_VERSIONS, version, "console-api-version", 1)
        val request = new ApiVersionsRequest.Builder().build(version).serializeWithHeader(header)
        val socket  = new Socket(node.host, node.port)
        try {
          val out = new DataOutputStream(socket.getOutputStream)
          // Kafka frames a request as a 4-byte big-endian length followed by the bytes. The offset
          // covers a buffer that does not start at index 0 of its array.
          out.writeInt(request.remaining())
          out.write(request.array(), request.arrayOffset() + request.position(), request.remaining())
          out.flush()
          val in       = new DataInputStream(socket.getInputStream)
          // The reply is framed the same way: its length is read first, then exactly that many
          // bytes.
          val response = new Array[Byte](in.readInt())
          in.readFully(response)
          val buffer = ByteBuffer.wrap(response)
          // Parsing the header moves the buffer past it, so the body parse starts at the right
          // byte.
          ResponseHeader.parse(buffer, ApiKeys.API_VERSIONS.responseHeaderVersion(version))
          ApiVersionsResponse.parse(new ByteBufferAccessor(buffer), version)
        } finally socket.close()
      }
    }

  private def acls(filter: AclBindingFilter): Task[List[JAclBinding]] =
    fromKafkaFuture(underlying.describeAcls(filter).values()).map(_.asScala.toList)

  override def allAcl: Task[List[JAclBinding]] = acls(AclBindingFilter.ANY)

  override def aclForTopic(topicName: TopicName): Task[List[JAclBinding]] =
    // PatternType.MATCH also returns prefixed and wildcard bindings that apply to this topic name.
    acls(new AclBindingFilter(new ResourcePatternFilter(ResourceType.TOPIC, topicName, PatternType.MATCH), AccessControlEntryFilter.ANY))

  override def aclForPrincipal(aclPrincipal: AclPrincipal): Task[List[JAclBinding]] =
    // A null host matches any host.
    acls(new AclBindingFilter(ResourcePatternFilter.ANY, new AccessControlEntryFilter(aclPrincipal, null, AclOperation.ANY, AclPermissionType.ANY)))

  /** How many of the given nodes are the cluster's controller. */
  override def controllerCount(nodes: List[Node]): Task[ControllerCount] =
    // Counts the listed nodes whose id is the controller's: ids 1, 2 and 3 with controller 2 give
    // 1, and no known controller gives 0.
    describeClusterController(None).map(controller => ControllerCount(nodes.count(node => controller.exists(_.id == node.id))))
}
