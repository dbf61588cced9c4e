package io.alrelin.metadata.db.models

import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType

/** A subject with its latest version's schema and the number of its versions. */
final case class SubjectAndLatestSchema(
    subject: String,
    latestSchemaId: Int,
    latestType: SchemaType,
    latestSchema: String,
    countVersions: Int,
    latestVersion: Int
)
