/*
 * Wraps another admin client so each Kafka admin call on one cluster is forwarded unchanged and
 * its run time is logged at debug level with the cluster slug. Every public method builds a short
 * label, sometimes with the size of its input, and passes the delegate's task through
 * logOperation, which runs it, measures it and returns its result untouched. The class holds no
 * state of its own besides the delegate and the slug, so calls can be made in any order and
 * concurrently, just as on the wrapped client.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.common.model.kafka.ControllerCount
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.{NodeId, TopicName}
import io.alrelin.devtools.api.core.adapters.ZioAdminClientCentraliser
import io.alrelin.devtools.api.core.model.acl.AclPrincipal
import org.apache.kafka.clients.admin as JAdmin
import org.apache.kafka.common.acl.{AclBinding => JAclBinding}
import org.apache.kafka.common.requests.ApiVersionsResponse
import zio.{Task, ZIO}
import zio.kafka.admin.AdminClient._
import zio.kafka.admin.acl._

/**
 * Decorator over the same ZioAdminClientCentraliser trait it implements, so it can stand in
 * wherever the plain client is used; `wrapped` does all the work and `cluster` only appears in log
 * lines.
 */
class IndexerAdminClient(wrapped: ZioAdminClientCentraliser, cluster: ClusterSlug) extends ZioAdminClientCentraliser {

  /**
   * Label has no count here because the result size is only known after the call; only inputs are
   * counted in labels.
   */
  def listTopics(listTopicsOptions: Option[ListTopicsOptions]): Task[Map[String, TopicListing]] =
    logOperation("list topics")(wrapped.listTopics(listTopicsOptions))

  def describeTopics(
      topicNames: Iterable[String],
      options: Option[DescribeTopicsOptions]
  ): Task[Map[String, TopicDescription]] =
    // The label string is built eagerly when this method is called, so `topicNames.size` is
    // computed before the task runs; for an Iterable that is not a strict collection this walks it
    // once more before the delegate sees it.
    logOperation(s"describe topics(${topicNames.size})")(wrapped.describeTopics(topicNames, options))

  def describeConfigs(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions]
  ): Task[Map[ConfigResource, KafkaConfig]] =
    logOperation(s"describe configs(${configResources.size})")(wrapped.describeConfigs(configResources, options))

  def describeClusterNodes(options: Option[DescribeClusterOptions]): Task[List[Node]] =
    logOperation(s"describe cluster nodes")(wrapped.describeClusterNodes(options))

  def describeClusterController(options: Option[DescribeClusterOptions]): Task[Option[Node]] =
    logOperation(s"describe cluster controller")(wrapped.describeClusterController(options))

  def describeClusterId(options: Option[DescribeClusterOptions]): Task[String] =
    logOperation(s"describe cluster id")(wrapped.describeClusterId(options))

  def listOffsets(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions]
  ): Task[Map[TopicPartition, ListOffsetsResultInfo]] =
    logOperation(s"list offsets(${topicPartitionOffsets.size})")(wrapped.listOffsets(topicPartitionOffsets, options))

  def listConsumerGroupOffsets(
      groupId: String,
      options: Option[ListConsumerGroupOffsetsOptions]
  ): Task[Map[TopicPartition, OffsetAndMetadata]] =
    logOperation(s"list consumer group offsets")(wrapped.listConsumerGroupOffsets(groupId, options))

  /**
   * Three overloads take a group map, a map plus options, or a set of names; each logs the number
   * of groups, e.g. three specs give "list consumer group offsets(3)".
   */
  def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
    logOperation(s"list consumer group offsets(${groupSpecs.size})")(wrapped.listConsumerGroupOffsets(groupSpecs))

  def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec],
      options: ListConsumerGroupOffsetsOptions
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
    logOperation(s"list consumer group offsets(${groupSpecs.size})")(
      wrapped.listConsumerGroupOffsets(groupSpecs, options)
    )

  /**
   * Only this overload and the single-argument removeMembersFromConsumerGroup are marked override;
   * the rest implement the trait's abstract members, where the keyword is optional.
   */
  override def listConsumerGroupOffsets(
      groups: Set[String]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
    logOperation(s"list consumer group offsets(${groups.size})")(wrapped.listConsumerGroupOffsets(groups))

  def listConsumerGroups(options: Option[ListConsumerGroupsOptions]): Task[List[ConsumerGroupListing]] =
    logOperation(s"list consumer groups")(wrapped.listConsumerGroups(options))

  /**
   * The varargs are re-spread with `: _*` so the delegate receives the same ids rather than a
   * single Seq argument.
   */
  def describeConsumerGroups(groupIds: String*): Task[Map[String, ConsumerGroupDescription]] =
    logOperation(s"describe consumer groups")(wrapped.describeConsumerGroups(groupIds: _*))

  def describeConsumerGroups(
      groupIds: List[String],
      options: Option[DescribeConsumerGroupsOptions]
  ): Task[Map[String, ConsumerGroupDescription]] =
    logOperation(s"describe consumer groups")(wrapped.describeConsumerGroups(groupIds, options))

  /**
   * Written as ZIO[Any, Throwable, ...], which is the same type as Task, so it composes with
   * logOperation like the others.
   */
  def describeLogDirs(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Map[String, LogDirDescription]]] =
    logOperation(s"describe log dirs")(wrapped.describeLogDirs(brokersId))

  def createTopics(newTopics: Iterable[NewTopic], options: Option[CreateTopicsOptions]): Task[Unit] =
    logOperation(s"create topics")(wrapped.createTopics(newTopics, options))

  def createTopic(
      newTopic: NewTopic,
      validateOnly: Boolean
  ): Task[Unit] =
    logOperation(s"create topic")(wrapped.createTopic(newTopic, validateOnly))

  def deleteConsumerGroups(
      groupIds: Iterable[String],
      options: Option[DeleteConsumerGroupOptions]
  ): Task[Unit] =
    logOperation(s"delete consumer groups")(wrapped.deleteConsumerGroups(groupIds, options))

  def deleteTopics(
      topics: Iterable[String],
      options: Option[DeleteTopicsOptions]
  ): Task[Unit] =
    logOperation(s"delete topics")(wrapped.deleteTopics(topics, options))

  def deleteTopic(
      topic: String
  ): Task[Unit] =
    logOperation(s"delete topic")(wrapped.deleteTopic(topic))

  def deleteRecords(
      recordsToDelete: Map[TopicPartition, JAdmin.RecordsToDelete],
      deleteRecordsOptions: Option[DeleteRecordsOptions]
  ): Task[Unit] =
    logOperation(s"delete records")(wrapped.deleteRecords(recordsToDelete, deleteRecordsOptions))

  /**
   * For this and the other *Async methods, the timing covers only the outer task that returns the
   * map; the per-resource inner tasks run later when the caller evaluates them and are not timed
   * or logged here.
   */
  def describeConfigsAsync(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions]
  ): Task[Map[ConfigResource, Task[KafkaConfig]]] =
    logOperation(s"describe config async")(wrapped.describeConfigsAsync(configResources, options))

  def describeClusterAuthorizedOperations(
      options: Option[DescribeClusterOptions]
  ): Task[Set[AclOperation]] =
    logOperation(s"describe cluster authorized operations")(wrapped.describeClusterAuthorizedOperations(options))

  def createPartitions(
      newPartitions: Map[String, NewPartitions],
      options: Option[CreatePartitionsOptions]
  ): Task[Unit] = logOperation(s"create partitions")(wrapped.createPartitions(newPartitions, options))

  def listOffsetsAsync(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions]
  ): Task[Map[TopicPartition, Task[ListOffsetsResultInfo]]] =
    logOperation(s"list offsets async")(wrapped.listOffsetsAsync(topicPartitionOffsets, options))

  def alterConsumerGroupOffsets(
      groupId: String,
      offsets: Map[TopicPartition, OffsetAndMetadata],
      options: Option[AlterConsumerGroupOffsetsOptions]
  ): Task[Unit] = logOperation(s"alter consumer group offsets")(wrapped.alterConsumerGroupOffsets(groupId, offsets, options))

  /**
   * Declared without parentheses but still returns a fresh Task; nothing is fetched until that
   * task is run.
   */
  def metrics: Task[Map[MetricName, Metric]] = logOperation(s"metrics")(wrapped.metrics)

  def removeMembersFromConsumerGroup(groupId: String, membersToRemove: Set[String]): Task[Unit] =
    logOperation(s"remove members from consumer group")(wrapped.removeMembersFromConsumerGroup(groupId, membersToRemove))

  def describeLogDirsAsync(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Task[Map[String, LogDirDescription]]]] =
    logOperation(s"describe log dirs async")(wrapped.describeLogDirsAsync(brokersId))

  def incrementalAlterConfigs(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Unit] = logOperation(s"incremental alter configs")(wrapped.incrementalAlterConfigs(configs, options))

  def incrementalAlterConfigsAsync(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]] =
    logOperation(s"incremental alter configs async")(wrapped.incrementalAlterConfigsAsync(configs, options))

  def alterConfigs(configs: Map[ConfigResource, KafkaConfig], options: AlterConfigsOptions): Task[Unit] =
    logOperation(s"alter configs")(wrapped.alterConfigs(configs, options))

  def alterConfigsAsync(
      configs: Map[ConfigResource, KafkaConfig],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]] =
    logOperation(s"alter configs async")(wrapped.alterConfigsAsync(configs, options))

  def describeAcls(filter: AclBindingFilter, options: Option[DescribeAclOptions]): Task[Set[AclBinding]] =
    logOperation(s"describe acls")(wrapped.describeAcls(filter, options))

  def createAcls(acls: Set[AclBinding], options: Option[CreateAclOptions]): Task[Unit] =
    logOperation(s"create acls")(wrapped.createAcls(acls, options))

  def createAclsAsync(acls: Set[AclBinding], options: Option[CreateAclOptions]): Task[Map[AclBinding, Task[Unit]]] =
    logOperation(s"create acls async")(wrapped.createAclsAsync(acls, options))

  def deleteAcls(filters: Set[AclBindingFilter], options: Option[DeleteAclsOptions]): Task[Set[AclBinding]] =
    logOperation(s"delete acls")(wrapped.deleteAcls(filters, options))

  /**
   * The nested type mirrors the delegate: one task per filter, each giving the matched bindings
   * with an optional per-binding error.
   */
  def deleteAclsAsync(filters: Set[AclBindingFilter], options: Option[DeleteAclsOptions]): Task[Map[AclBindingFilter, Task[Map[AclBinding, Option[Throwable]]]]] =
    logOperation(s"delete acls async")(wrapped.deleteAclsAsync(filters, options))

  def apiVersion(brokerId: NodeId): Task[ApiVersionsResponse] =
    logOperation(s"api version")(wrapped.apiVersion(brokerId))

  /**
   * Returns Kafka's own Java AclBinding type rather than the zio-kafka wrapper used by
   * describeAcls.
   */
  def allAcl: Task[List[JAclBinding]] =
    logOperation(s"all acl")(wrapped.allAcl)

  def aclForTopic(topicName: TopicName): Task[List[JAclBinding]] =
    logOperation(s"acl for topic")(wrapped.aclForTopic(topicName))

  def aclForPrincipal(aclPrincipal: AclPrincipal): Task[List[JAclBinding]] =
    logOperation(s"acl for principal")(wrapped.aclForPrincipal(aclPrincipal))

  def controllerCount(nodes: List[Node]): Task[ControllerCount] =
    logOperation(s"controller count")(wrapped.controllerCount(nodes))

  /**
   * `op` is a Task value, not a by-name argument, so the delegate's method has already been called
   * to build it; what is timed is the running of that effect, not its construction.
   */
  private def logOperation[A](msg: String)(op: Task[A]): Task[A] =
    // `timed` pairs the elapsed Duration with the result, e.g. a 120 ms listing logs "Cluster
    // <slug>: list topics. time: PT0.12S" and then yields the same map via `.as(r)`. The log step
    // sits in flatMap, so it runs only on success: a failed or interrupted operation propagates
    // its error unchanged and writes no timing line. Whether the line appears at all depends on
    // the configured log level, since logDebug is used.
    op.timed.flatMap { case (t, r) => ZIO.logDebug(s"Cluster ${cluster}: $msg. time: $t").as(r) }

  /**
   * Same pattern as the two-argument overload above, but the label here is the method name in
   * camel case, so log searches for this call must use that form.
   */
  override def removeMembersFromConsumerGroup(groupId: String): Task[Unit] =
    logOperation("removeMembersFromConsumerGroup")(wrapped.removeMembersFromConsumerGroup(groupId))
}
