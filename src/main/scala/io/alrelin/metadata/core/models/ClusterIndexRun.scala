package io.alrelin.metadata.core.models

import java.time.Instant
import io.alrelin.core.domain.clusters.values.ClusterSlug

/**
 * @param cluster the hosting cluster
 * @param lastRunAt the exact date of the last run (regardless of it being a success or not)
 * @param lastSuccessRunAt if the last indexing was a success, `lastRunAt` == `lastSuccessRunAt`, if not, this contains
 *                         the time of the last success run.
 * @param errorMessage the error message resulting of the last run, if any.
 */
final case class ClusterIndexRun(
    cluster: ClusterSlug,
    lastRunAt: Instant,
    lastSuccessRunAt: Option[Instant],
    errorMessage: Option[String]
)
