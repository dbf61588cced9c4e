// Small replacement of the zio-kafka library for this project, handing calls on to kafka-clients.
package zio.kafka.admin

import org.apache.kafka.clients.admin as JAdmin
import org.apache.kafka.clients.consumer.{OffsetAndMetadata => JOffsetAndMetadata}
import org.apache.kafka.common.{GroupState, Node => JNode, TopicPartition => JTopicPartition}
import org.apache.kafka.common.config.{ConfigResource => JConfigResource}
import zio.kafka.admin.AdminClient._
import zio.kafka.admin.acl._
import zio.{Duration, Scope, Task, ZIO}

import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

trait AdminClient {
  def listTopics(listTopicsOptions: Option[ListTopicsOptions]): Task[Map[String, TopicListing]]

  def describeTopics(
      topicNames: Iterable[String],
      options: Option[DescribeTopicsOptions] = None
  ): Task[Map[String, TopicDescription]]

  def describeConfigs(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions] = None
  ): Task[Map[ConfigResource, KafkaConfig]]

  def describeClusterNodes(options: Option[DescribeClusterOptions] = None): Task[List[Node]]

  def describeClusterController(options: Option[DescribeClusterOptions]): Task[Option[Node]]

  def describeClusterId(options: Option[DescribeClusterOptions]): Task[String]

  def listOffsets(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions] = None
  ): Task[Map[TopicPartition, ListOffsetsResultInfo]]

  def listConsumerGroupOffsets(
      groupId: String,
      options: Option[ListConsumerGroupOffsetsOptions]
  ): Task[Map[TopicPartition, OffsetAndMetadata]]

  def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]]

  def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec],
      options: ListConsumerGroupOffsetsOptions
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]]

  def listConsumerGroups(options: Option[ListConsumerGroupsOptions] = None): Task[List[ConsumerGroupListing]]

  def describeConsumerGroups(groupIds: String*): Task[Map[String, ConsumerGroupDescription]]

  def describeConsumerGroups(
      groupIds: List[String],
      options: Option[DescribeConsumerGroupsOptions] = None
  ): Task[Map[String, ConsumerGroupDescription]]

  def describeLogDirs(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Map[String, LogDirDescription]]]

  def createTopics(newTopics: Iterable[NewTopic], options: Option[CreateTopicsOptions]): Task[Unit]

  def createTopic(newTopic: NewTopic, validateOnly: Boolean): Task[Unit]

  def deleteConsumerGroups(groupIds: Iterable[String], options: Option[DeleteConsumerGroupOptions]): Task[Unit]

  def deleteTopics(topics: Iterable[String], options: Option[DeleteTopicsOptions]): Task[Unit]

  def deleteTopic(topic: String): Task[Unit]

  def deleteRecords(
      recordsToDelete: Map[TopicPartition, JAdmin.RecordsToDelete],
      deleteRecordsOptions: Option[DeleteRecordsOptions]
  ): Task[Unit]

  def describeConfigsAsync(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions]
  ): Task[Map[ConfigResource, Task[KafkaConfig]]]

  def describeClusterAuthorizedOperations(options: Option[DescribeClusterOptions]): Task[Set[AclOperation]]

  def createPartitions(newPartitions: Map[String, NewPartitions], options: Option[CreatePartitionsOptions]): Task[Unit]

  def listOffsetsAsync(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions] = None
  ): Task[Map[TopicPartition, Task[ListOffsetsResultInfo]]]

  def alterConsumerGroupOffsets(
      groupId: String,
      offsets: Map[TopicPartition, OffsetAndMetadata],
      options: Option[AlterConsumerGroupOffsetsOptions]
  ): Task[Unit]

  def metrics: Task[Map[MetricName, Metric]]

  def removeMembersFromConsumerGroup(groupId: String, membersToRemove: Set[String]): Task[Unit]

  def describeLogDirsAsync(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Task[Map[String, LogDirDescription]]]]

  def incrementalAlterConfigs(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Unit]

  def incrementalAlterConfigsAsync(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]]

  def alterConfigs(configs: Map[ConfigResource, KafkaConfig], options: AlterConfigsOptions): Task[Unit]

  def alterConfigsAsync(
      configs: Map[ConfigResource, KafkaConfig],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]]

  def describeAcls(filter: AclBindingFilter, options: Option[DescribeAclOptions]): Task[Set[AclBinding]]

  def createAcls(acls: Set[AclBinding], options: Option[CreateAclOptions]): Task[Unit]

  def createAclsAsync(acls: Set[AclBinding], options: Option[CreateAclOptions]): Task[Map[AclBinding, Task[Unit]]]

  def deleteAcls(filters: Set[AclBindingFilter], options: Option[DeleteAclsOptions]): Task[Set[AclBinding]]

  def deleteAclsAsync(
      filters: Set[AclBindingFilter],
      options: Option[DeleteAclsOptions]
  ): Task[Map[AclBindingFilter, Task[Map[AclBinding, Option[Throwable]]]]]
}

object AdminClient {

  /** Opens a Java Admin for these settings, closed with the settings' close timeout when the scope ends. */
  def makeJavaAdmin(settings: AdminClientSettings): ZIO[Scope, Throwable, JAdmin.Admin] =
    ZIO.acquireRelease(ZIO.attempt(JAdmin.Admin.create(settings.driverSettings.asJava)))(admin =>
      ZIO.attemptBlocking(admin.close(settings.closeTimeout)).orDie
    )

  def make(settings: AdminClientSettings): ZIO[Scope, Throwable, AdminClient] =
    makeJavaAdmin(settings).map(new LiveAdminClient(_))

  // Types handed on to the Java Admin as they are.
  type TopicListing                     = JAdmin.TopicListing
  type DescribeTopicsOptions            = JAdmin.DescribeTopicsOptions
  type DescribeClusterOptions           = JAdmin.DescribeClusterOptions
  type ListOffsetsOptions               = JAdmin.ListOffsetsOptions
  type ListConsumerGroupOffsetsOptions  = JAdmin.ListConsumerGroupOffsetsOptions
  type ListConsumerGroupOffsetsSpec     = JAdmin.ListConsumerGroupOffsetsSpec
  type ListConsumerGroupsOptions        = JAdmin.ListConsumerGroupsOptions
  type DescribeConsumerGroupsOptions    = JAdmin.DescribeConsumerGroupsOptions
  type CreateTopicsOptions              = JAdmin.CreateTopicsOptions
  type DeleteConsumerGroupOptions       = JAdmin.DeleteConsumerGroupsOptions
  type DeleteTopicsOptions              = JAdmin.DeleteTopicsOptions
  type DeleteRecordsOptions             = JAdmin.DeleteRecordsOptions
  type CreatePartitionsOptions          = JAdmin.CreatePartitionsOptions
  type AlterConsumerGroupOffsetsOptions = JAdmin.AlterConsumerGroupOffsetsOptions
  type AlterConfigsOptions              = JAdmin.AlterConfigsOptions
  type AlterConfigOp                    = JAdmin.AlterConfigOp
  type NewTopic                         = JAdmin.NewTopic
  type NewPartitions                    = JAdmin.NewPartitions
  type ConfigEntry                      = JAdmin.ConfigEntry
  type MetricName                       = org.apache.kafka.common.MetricName
  type Metric                           = org.apache.kafka.common.Metric

  final case class ListTopicsOptions(listInternal: Boolean, timeout: Option[Duration]) {
    def asJava: JAdmin.ListTopicsOptions = {
      val options = new JAdmin.ListTopicsOptions().listInternal(listInternal)
      timeout.fold(options)(t => options.timeoutMs(t.toMillis.toInt))
    }
  }

  final case class DescribeConfigsOptions(
      includeSynonyms: Boolean,
      includeDocumentation: Boolean,
      timeout: Option[Duration]
  ) {
    def asJava: JAdmin.DescribeConfigsOptions = {
      val options =
        new JAdmin.DescribeConfigsOptions().includeSynonyms(includeSynonyms).includeDocumentation(includeDocumentation)
      timeout.fold(options)(t => options.timeoutMs(t.toMillis.toInt))
    }
  }

  final case class Node(id: Int, host: Option[String], port: Option[Int], rack: Option[String])

  object Node {
    /** Kafka's "no node" (null, or id -1) gives None. */
    def fromJava(node: JNode): Option[Node] =
      Option(node).filterNot(_.isEmpty).map(n =>
        Node(n.id, Option(n.host).filter(_.nonEmpty), Some(n.port).filter(_ >= 0), Option(n.rack))
      )
  }

  final case class TopicPartition(name: String, partition: Int) {
    def asJava: JTopicPartition = new JTopicPartition(name, partition)
  }

  object TopicPartition {
    def fromJava(tp: JTopicPartition): TopicPartition = TopicPartition(tp.topic, tp.partition)
  }

  final case class TopicPartitionInfo(partition: Int, leader: Option[Node], replicas: List[Node], isr: List[Node])

  final case class TopicDescription(name: String, partitions: List[TopicPartitionInfo])

  object TopicDescription {
    def fromJava(d: JAdmin.TopicDescription): TopicDescription =
      TopicDescription(
        d.name,
        d.partitions.asScala.toList.map(p =>
          TopicPartitionInfo(
            p.partition,
            Node.fromJava(p.leader),
            p.replicas.asScala.toList.flatMap(Node.fromJava),
            p.isr.asScala.toList.flatMap(Node.fromJava)
          )
        )
      )
  }

  /**
   * Only topics are covered here, whereas zio-kafka's ConfigResourceType also has broker and
   * broker-logger resources.
   */
  enum ConfigResourceType(val asJava: JConfigResource.Type) {
    case Topic extends ConfigResourceType(JConfigResource.Type.TOPIC)
  }

  final case class ConfigResource(resourceType: ConfigResourceType, name: String) {
    def asJava: JConfigResource = new JConfigResource(resourceType.asJava, name)
  }

  /** Config entries by name. */
  final case class KafkaConfig(entries: Map[String, ConfigEntry])

  object KafkaConfig {
    def fromJava(config: JAdmin.Config): KafkaConfig =
      KafkaConfig(config.entries.asScala.map(e => e.name -> e).toMap)
  }

  /**
   * Only the earliest and latest specs exist here, whereas zio-kafka also offers a spec by
   * timestamp.
   */
  sealed trait OffsetSpec {
    def asJava: JAdmin.OffsetSpec
  }

  object OffsetSpec {
    case object EarliestSpec extends OffsetSpec {
      def asJava: JAdmin.OffsetSpec = JAdmin.OffsetSpec.earliest()
    }
    case object LatestSpec extends OffsetSpec {
      def asJava: JAdmin.OffsetSpec = JAdmin.OffsetSpec.latest()
    }
  }

  final case class ListOffsetsResultInfo(offset: Long, timestamp: Long, leaderEpoch: Option[Int])

  object ListOffsetsResultInfo {
    def fromJava(info: JAdmin.ListOffsetsResult.ListOffsetsResultInfo): ListOffsetsResultInfo =
      ListOffsetsResultInfo(info.offset, info.timestamp, info.leaderEpoch.toScala.map(_.intValue))
  }

  final case class OffsetAndMetadata(offset: Long, leaderEpoch: Option[Int] = None, metadata: Option[String] = None) {
    def asJava: JOffsetAndMetadata =
      new JOffsetAndMetadata(offset, leaderEpoch.map(Integer.valueOf).toJava, metadata.orNull)
  }

  object OffsetAndMetadata {
    def fromJava(om: JOffsetAndMetadata): OffsetAndMetadata =
      OffsetAndMetadata(om.offset, om.leaderEpoch.toScala.map(_.intValue), Option(om.metadata).filter(_.nonEmpty))
  }

  final case class ConsumerGroupListing(groupId: String)

  final case class MemberDescription(
      consumerId: String,
      clientId: String,
      groupInstanceId: Option[String],
      host: String,
      assignment: Set[TopicPartition]
  )

  /** `state` is Kafka's group state, whose toString is its name, e.g. "Stable" or "Empty". */
  final case class ConsumerGroupDescription(
      groupId: String,
      members: List[MemberDescription],
      coordinator: Option[Node],
      state: GroupState
  )

  object ConsumerGroupDescription {
    def fromJava(d: JAdmin.ConsumerGroupDescription): ConsumerGroupDescription =
      ConsumerGroupDescription(
        d.groupId,
        d.members.asScala.toList.map(m =>
          MemberDescription(
            m.consumerId,
            m.clientId,
            m.groupInstanceId.toScala,
            m.host,
            m.assignment.topicPartitions.asScala.map(TopicPartition.fromJava).toSet
          )
        ),
        Node.fromJava(d.coordinator),
        d.groupState
      )
  }

  final case class ReplicaInfo(size: Long, offsetLag: Long, isFuture: Boolean)

  final case class LogDirDescription(replicaInfos: Map[TopicPartition, ReplicaInfo])

  object LogDirDescription {
    def fromJava(d: JAdmin.LogDirDescription): LogDirDescription =
      LogDirDescription(d.replicaInfos.asScala.map { case (tp, r) =>
        TopicPartition.fromJava(tp) -> ReplicaInfo(r.size, r.offsetLag, r.isFuture)
      }.toMap)
  }
}
