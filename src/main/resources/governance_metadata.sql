-- Applied at every start: creates what is missing, one start at a time.
SELECT pg_advisory_xact_lock(7401);

CREATE SCHEMA IF NOT EXISTS cdk_governance_metadata;

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.clusters (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  UNIQUE (__organization_id, cluster)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.index_runs (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  success boolean NOT NULL,
  kind text NOT NULL,
  error_message text,
  last_success_at timestamptz,
  timestamp timestamptz NOT NULL,
  duration_millis bigint NOT NULL,
  UNIQUE (__organization_id, cluster, kind),
  FOREIGN KEY (__organization_id, cluster) REFERENCES cdk_governance_metadata.clusters (__organization_id, cluster) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.topics (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  topic text NOT NULL,
  replication_factor int NOT NULL,
  labels jsonb NOT NULL DEFAULT '{}',
  cdk_labels jsonb NOT NULL DEFAULT '{}',
  UNIQUE (__organization_id, cluster, topic)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.topic_partitions (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  __id uuid NOT NULL,
  cluster text NOT NULL,
  topic text NOT NULL,
  partition int NOT NULL,
  begin_offset bigint NOT NULL,
  end_offset bigint NOT NULL,
  message_count bigint NOT NULL,
  size bigint,
  last_activity_at timestamptz,
  produce_rate bigint NOT NULL,
  UNIQUE (__organization_id, cluster, topic, partition)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.topic_configs (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  __id uuid NOT NULL,
  cluster text NOT NULL,
  topic text NOT NULL,
  key text NOT NULL,
  value text,
  source text NOT NULL,
  UNIQUE (__organization_id, cluster, __id)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.consumer_groups (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  consumer_group text NOT NULL,
  state text NOT NULL,
  coordinator int,
  UNIQUE (__organization_id, cluster, consumer_group)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.consumer_groups_assignments (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  group_id text NOT NULL,
  topic text NOT NULL,
  partition int NOT NULL,
  member_id text,
  client_id text,
  group_instance_id text,
  host text,
  current_offset bigint,
  lag bigint,
  lag_time bigint,
  UNIQUE (__organization_id, cluster, group_id, topic, partition)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.subjects (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  subject text NOT NULL,
  labels jsonb NOT NULL DEFAULT '{}',
  UNIQUE (__organization_id, cluster, subject)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.subject_schemas (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  schema_id int NOT NULL,
  "type" text NOT NULL,
  schema text NOT NULL,
  UNIQUE (__organization_id, cluster, schema_id)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.subject_versions (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  subject text NOT NULL,
  version int NOT NULL,
  schema_id int NOT NULL,
  UNIQUE (__organization_id, cluster, subject, version)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.connectors (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  connect_cluster_id uuid NOT NULL,
  connect_cluster text NOT NULL,
  name text NOT NULL,
  type text NOT NULL,
  state text,
  labels jsonb NOT NULL DEFAULT '{}',
  UNIQUE (__organization_id, cluster, connect_cluster_id, name)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.connector_configs (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  connect_cluster_id uuid NOT NULL,
  connect_cluster text NOT NULL,
  name text NOT NULL,
  key text NOT NULL,
  value text,
  UNIQUE (__organization_id, cluster, connect_cluster_id, name, key)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.connector_tasks (
  __organization_id uuid NOT NULL,
  __cluster_id uuid NOT NULL,
  cluster text NOT NULL,
  connect_cluster_id uuid NOT NULL,
  connect_cluster text NOT NULL,
  name text NOT NULL,
  task_id int NOT NULL,
  state text NOT NULL,
  error text,
  UNIQUE (__organization_id, cluster, connect_cluster_id, name, task_id)
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.leaders (
  id int PRIMARY KEY,
  leader_id text NOT NULL,
  last_ts timestamptz NOT NULL
);

CREATE TABLE IF NOT EXISTS cdk_governance_metadata.prometheus_reports (
  id int PRIMARY KEY,
  prometheus_report text NOT NULL
);

CREATE SCHEMA IF NOT EXISTS cdk_console;

CREATE TABLE IF NOT EXISTS cdk_console.tags (
  id uuid PRIMARY KEY,
  name text NOT NULL,
  color text NOT NULL
);

CREATE TABLE IF NOT EXISTS cdk_console.tagged_cluster_resources (
  tag_id uuid NOT NULL REFERENCES cdk_console.tags (id) ON DELETE CASCADE,
  cluster_id uuid NOT NULL,
  resource_name text NOT NULL,
  resource_kind text NOT NULL
);

-- The console's clusters, their Kafka Connects and the certificates organizations trust.
CREATE TABLE IF NOT EXISTS cdk_console.clusters (
  id uuid PRIMARY KEY,
  organization_id uuid NOT NULL,
  slug text NOT NULL,
  bootstrap_servers text NOT NULL,
  properties text,
  ignore_untrusted_certificate boolean NOT NULL DEFAULT false,
  confluent_placement_constraint boolean NOT NULL DEFAULT false,
  monitoring jsonb,
  schema_registry_url text,
  UNIQUE (organization_id, slug)
);

CREATE TABLE IF NOT EXISTS cdk_console.kafka_connects (
  id uuid PRIMARY KEY,
  cluster_id uuid NOT NULL REFERENCES cdk_console.clusters (id) ON DELETE CASCADE,
  slug text NOT NULL,
  url text NOT NULL
);

CREATE TABLE IF NOT EXISTS cdk_console.certificates (
  id bigserial PRIMARY KEY,
  organization_id uuid NOT NULL,
  pem text NOT NULL
);
