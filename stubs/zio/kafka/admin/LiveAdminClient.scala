// Small replacement of the zio-kafka library for this project, handing calls on to kafka-clients.
package zio.kafka.admin

import org.apache.kafka.clients.admin as JAdmin
import org.apache.kafka.common.KafkaFuture
import zio.kafka.admin.AdminClient._
import zio.kafka.admin.acl._
import zio.{Task, ZIO}

import scala.jdk.CollectionConverters._

/** Hands every call on to `underlying`; open so that subclasses can add calls on the same Java Admin. */
open class LiveAdminClient(val underlying: JAdmin.Admin) extends AdminClient {

  /** Makes the Java call when the effect runs and waits for its future. */
  protected def fromKafkaFuture[A](future: => KafkaFuture[A]): Task[A] =
    ZIO.fromCompletionStage(future.toCompletionStage)

  def listTopics(listTopicsOptions: Option[ListTopicsOptions]): Task[Map[String, TopicListing]] =
    fromKafkaFuture(
      underlying.listTopics(listTopicsOptions.fold(new JAdmin.ListTopicsOptions())(_.asJava)).namesToListings()
    ).map(_.asScala.toMap)

  def describeTopics(
      topicNames: Iterable[String],
      options: Option[DescribeTopicsOptions]
  ): Task[Map[String, TopicDescription]] =
    fromKafkaFuture(
      underlying
        .describeTopics(topicNames.toList.asJava, options.getOrElse(new JAdmin.DescribeTopicsOptions()))
        .allTopicNames()
    ).map(_.asScala.map { case (name, d) => name -> TopicDescription.fromJava(d) }.toMap)

  def describeConfigs(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions]
  ): Task[Map[ConfigResource, KafkaConfig]] =
    describeConfigsAsync(configResources, options).flatMap(ZIO.foreach(_) { case (r, config) => config.map(r -> _) })

  def describeConfigsAsync(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions]
  ): Task[Map[ConfigResource, Task[KafkaConfig]]] =
    ZIO.attempt {
      val resources = configResources.toList
      val result = underlying.describeConfigs(
        resources.map(_.asJava).asJava,
        options.fold(new JAdmin.DescribeConfigsOptions())(_.asJava)
      )
      val futures = result.values()
      resources.map(r => r -> fromKafkaFuture(futures.get(r.asJava)).map(KafkaConfig.fromJava)).toMap
    }

  private def describeCluster(options: Option[DescribeClusterOptions]): JAdmin.DescribeClusterResult =
    underlying.describeCluster(options.getOrElse(new JAdmin.DescribeClusterOptions()))

  def describeClusterNodes(options: Option[DescribeClusterOptions]): Task[List[Node]] =
    fromKafkaFuture(describeCluster(options).nodes()).map(_.asScala.toList.flatMap(Node.fromJava))

  def describeClusterController(options: Option[DescribeClusterOptions]): Task[Option[Node]] =
    fromKafkaFuture(describeCluster(options).controller()).map(Node.fromJava)

  def describeClusterId(options: Option[DescribeClusterOptions]): Task[String] =
    fromKafkaFuture(describeCluster(options).clusterId())

  /** Empty unless the options ask for authorized operations. */
  def describeClusterAuthorizedOperations(options: Option[DescribeClusterOptions]): Task[Set[AclOperation]] =
    fromKafkaFuture(describeCluster(options).authorizedOperations()).map(ops => Option(ops).fold(Set.empty)(_.asScala.toSet))

  private def listOffsetsResult(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions]
  ): JAdmin.ListOffsetsResult =
    underlying.listOffsets(
      topicPartitionOffsets.map { case (tp, spec) => tp.asJava -> spec.asJava }.asJava,
      options.getOrElse(new JAdmin.ListOffsetsOptions())
    )

  def listOffsets(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions]
  ): Task[Map[TopicPartition, ListOffsetsResultInfo]] =
    fromKafkaFuture(listOffsetsResult(topicPartitionOffsets, options).all()).map(_.asScala.map { case (tp, info) =>
      TopicPartition.fromJava(tp) -> ListOffsetsResultInfo.fromJava(info)
    }.toMap)

  def listOffsetsAsync(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions]
  ): Task[Map[TopicPartition, Task[ListOffsetsResultInfo]]] =
    ZIO.attempt {
      val result = listOffsetsResult(topicPartitionOffsets, options)
      topicPartitionOffsets.map { case (tp, _) =>
        tp -> fromKafkaFuture(result.partitionResult(tp.asJava)).map(ListOffsetsResultInfo.fromJava)
      }
    }

  /** Partitions that the group has no committed offset for are left out. */
  private def offsetsFromJava(
      offsets: java.util.Map[org.apache.kafka.common.TopicPartition, org.apache.kafka.clients.consumer.OffsetAndMetadata]
  ): Map[TopicPartition, OffsetAndMetadata] =
    offsets.asScala.collect { case (tp, om) if om != null => TopicPartition.fromJava(tp) -> OffsetAndMetadata.fromJava(om) }.toMap

  def listConsumerGroupOffsets(
      groupId: String,
      options: Option[ListConsumerGroupOffsetsOptions]
  ): Task[Map[TopicPartition, OffsetAndMetadata]] =
    fromKafkaFuture(
      underlying
        .listConsumerGroupOffsets(groupId, options.getOrElse(new JAdmin.ListConsumerGroupOffsetsOptions()))
        .partitionsToOffsetAndMetadata()
    ).map(offsetsFromJava)

  def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
    listConsumerGroupOffsets(groupSpecs, new JAdmin.ListConsumerGroupOffsetsOptions())

  def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec],
      options: ListConsumerGroupOffsetsOptions
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
    fromKafkaFuture(underlying.listConsumerGroupOffsets(groupSpecs.asJava, options).all())
      .map(_.asScala.map { case (groupId, offsets) => groupId -> offsetsFromJava(offsets) }.toMap)

  /**
   * Each Java listing is reduced to its group id, while zio-kafka's own listing also carries
   * whether the group is simple and its state.
   */
  def listConsumerGroups(options: Option[ListConsumerGroupsOptions]): Task[List[ConsumerGroupListing]] =
    fromKafkaFuture(underlying.listConsumerGroups(options.getOrElse(new JAdmin.ListConsumerGroupsOptions())).all())
      .map(_.asScala.toList.map(l => ConsumerGroupListing(l.groupId)))

  def describeConsumerGroups(groupIds: String*): Task[Map[String, ConsumerGroupDescription]] =
    describeConsumerGroups(groupIds.toList, None)

  def describeConsumerGroups(
      groupIds: List[String],
      options: Option[DescribeConsumerGroupsOptions]
  ): Task[Map[String, ConsumerGroupDescription]] =
    fromKafkaFuture(
      underlying.describeConsumerGroups(groupIds.asJava, options.getOrElse(new JAdmin.DescribeConsumerGroupsOptions())).all()
    ).map(_.asScala.map { case (groupId, d) => groupId -> ConsumerGroupDescription.fromJava(d) }.toMap)

  private def logDirsFromJava(dirs: java.util.Map[String, JAdmin.LogDirDescription]): Map[String, LogDirDescription] =
    dirs.asScala.map { case (dir, d) => dir -> LogDirDescription.fromJava(d) }.toMap

  def describeLogDirs(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Map[String, LogDirDescription]]] =
    fromKafkaFuture(underlying.describeLogDirs(brokersId.map(Integer.valueOf).toList.asJava).allDescriptions())
      .map(_.asScala.map { case (broker, dirs) => broker.intValue -> logDirsFromJava(dirs) }.toMap)

  def describeLogDirsAsync(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Task[Map[String, LogDirDescription]]]] =
    ZIO.attempt {
      underlying
        .describeLogDirs(brokersId.map(Integer.valueOf).toList.asJava)
        .descriptions()
        .asScala
        .map { case (broker, dirs) => broker.intValue -> fromKafkaFuture(dirs).map(logDirsFromJava) }
        .toMap
    }

  def createTopics(newTopics: Iterable[NewTopic], options: Option[CreateTopicsOptions]): Task[Unit] =
    fromKafkaFuture(
      underlying.createTopics(newTopics.toList.asJava, options.getOrElse(new JAdmin.CreateTopicsOptions())).all()
    ).unit

  def createTopic(newTopic: NewTopic, validateOnly: Boolean): Task[Unit] =
    createTopics(List(newTopic), Some(new JAdmin.CreateTopicsOptions().validateOnly(validateOnly)))

  def deleteConsumerGroups(groupIds: Iterable[String], options: Option[DeleteConsumerGroupOptions]): Task[Unit] =
    fromKafkaFuture(
      underlying
        .deleteConsumerGroups(groupIds.toList.asJava, options.getOrElse(new JAdmin.DeleteConsumerGroupsOptions()))
        .all()
    ).unit

  def deleteTopics(topics: Iterable[String], options: Option[DeleteTopicsOptions]): Task[Unit] =
    fromKafkaFuture(
      underlying.deleteTopics(topics.toList.asJava, options.getOrElse(new JAdmin.DeleteTopicsOptions())).all()
    ).unit

  def deleteTopic(topic: String): Task[Unit] =
    deleteTopics(List(topic), None)

  def deleteRecords(
      recordsToDelete: Map[TopicPartition, JAdmin.RecordsToDelete],
      deleteRecordsOptions: Option[DeleteRecordsOptions]
  ): Task[Unit] =
    fromKafkaFuture(
      underlying
        .deleteRecords(
          recordsToDelete.map { case (tp, r) => tp.asJava -> r }.asJava,
          deleteRecordsOptions.getOrElse(new JAdmin.DeleteRecordsOptions())
        )
        .all()
    ).unit

  def createPartitions(newPartitions: Map[String, NewPartitions], options: Option[CreatePartitionsOptions]): Task[Unit] =
    fromKafkaFuture(
      underlying.createPartitions(newPartitions.asJava, options.getOrElse(new JAdmin.CreatePartitionsOptions())).all()
    ).unit

  def alterConsumerGroupOffsets(
      groupId: String,
      offsets: Map[TopicPartition, OffsetAndMetadata],
      options: Option[AlterConsumerGroupOffsetsOptions]
  ): Task[Unit] =
    fromKafkaFuture(
      underlying
        .alterConsumerGroupOffsets(
          groupId,
          offsets.map { case (tp, om) => tp.asJava -> om.asJava }.asJava,
          options.getOrElse(new JAdmin.AlterConsumerGroupOffsetsOptions())
        )
        .all()
    ).unit

  def metrics: Task[Map[MetricName, Metric]] =
    ZIO.attempt(underlying.metrics().asScala.toMap)

  /** `membersToRemove` are the group instance ids of the static members to remove. */
  def removeMembersFromConsumerGroup(groupId: String, membersToRemove: Set[String]): Task[Unit] =
    fromKafkaFuture(
      underlying
        .removeMembersFromConsumerGroup(
          groupId,
          new JAdmin.RemoveMembersFromConsumerGroupOptions(membersToRemove.map(new JAdmin.MemberToRemove(_)).asJava)
        )
        .all()
    ).unit

  def incrementalAlterConfigs(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Unit] =
    incrementalAlterConfigsAsync(configs, options).flatMap(results => ZIO.foreachDiscard(results.values)(identity))

  def incrementalAlterConfigsAsync(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]] =
    ZIO.attempt {
      val futures = underlying
        .incrementalAlterConfigs(configs.map { case (r, ops) => r.asJava -> ops.toList.asJavaCollection }.asJava, options)
        .values()
      configs.map { case (r, _) => r -> fromKafkaFuture(futures.get(r.asJava)).unit }
    }

  /**
   * Kafka 4 has no whole-config alter: every entry of each config is set incrementally, and entries left out keep
   * their current values.
   */
  def alterConfigs(configs: Map[ConfigResource, KafkaConfig], options: AlterConfigsOptions): Task[Unit] =
    incrementalAlterConfigs(setOps(configs), options)

  /**
   * Like alterConfigs, each entry is set incrementally, so entries left out keep their current
   * values; zio-kafka's alterConfigsAsync instead replaces each resource's whole config through
   * the Java alterConfigs call.
   */
  def alterConfigsAsync(
      configs: Map[ConfigResource, KafkaConfig],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]] =
    incrementalAlterConfigsAsync(setOps(configs), options)

  private def setOps(configs: Map[ConfigResource, KafkaConfig]): Map[ConfigResource, Iterable[AlterConfigOp]] =
    configs.map { case (r, config) =>
      r -> config.entries.values.map(e => new JAdmin.AlterConfigOp(e, JAdmin.AlterConfigOp.OpType.SET))
    }

  def describeAcls(filter: AclBindingFilter, options: Option[DescribeAclOptions]): Task[Set[AclBinding]] =
    fromKafkaFuture(underlying.describeAcls(filter, options.getOrElse(new JAdmin.DescribeAclsOptions())).values())
      .map(_.asScala.toSet)

  def createAcls(acls: Set[AclBinding], options: Option[CreateAclOptions]): Task[Unit] =
    fromKafkaFuture(underlying.createAcls(acls.asJava, options.getOrElse(new JAdmin.CreateAclsOptions())).all()).unit

  def createAclsAsync(acls: Set[AclBinding], options: Option[CreateAclOptions]): Task[Map[AclBinding, Task[Unit]]] =
    ZIO.attempt {
      underlying
        .createAcls(acls.asJava, options.getOrElse(new JAdmin.CreateAclsOptions()))
        .values()
        .asScala
        .map { case (acl, f) => acl -> fromKafkaFuture(f).unit }
        .toMap
    }

  def deleteAcls(filters: Set[AclBindingFilter], options: Option[DeleteAclsOptions]): Task[Set[AclBinding]] =
    fromKafkaFuture(underlying.deleteAcls(filters.asJava, options.getOrElse(new JAdmin.DeleteAclsOptions())).all())
      .map(_.asScala.toSet)

  /** Each filter's task gives the bindings it matched, each with the error that kept it from being deleted, if any. */
  def deleteAclsAsync(
      filters: Set[AclBindingFilter],
      options: Option[DeleteAclsOptions]
  ): Task[Map[AclBindingFilter, Task[Map[AclBinding, Option[Throwable]]]]] =
    ZIO.attempt {
      underlying
        .deleteAcls(filters.asJava, options.getOrElse(new JAdmin.DeleteAclsOptions()))
        .values()
        .asScala
        .map { case (filter, f) =>
          filter -> fromKafkaFuture(f).map(_.values.asScala.map(r => r.binding -> Option[Throwable](r.exception)).toMap)
        }
        .toMap
    }
}
