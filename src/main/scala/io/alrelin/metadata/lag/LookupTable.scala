/*
 * Keeps a bounded, newest-first history of (offset, time) points in two parallel fixed-size arrays
 * and estimates when a given offset was reached by drawing a straight line through two stored
 * points. MemoryTable wraps the mutable Points in ZIO effects. addPoint rejects points that are
 * not strictly later in time or whose offset is smaller than the newest one. A point that repeats
 * the offset of the two newest points overwrites the head; any other point is prepended, dropping
 * the oldest once the table is full. lookup answers zero lag, too few points, or a prediction from
 * the pair chosen by findSlot.
 */
package io.alrelin.metadata.lag

import io.alrelin.metadata.lag.LookupTable._
import zio._

trait LookupTable {
  def addPoint(point: Point): UIO[AddPointResult]
  def lookup(offset: Long): UIO[LookupResult]
  def length: UIO[Long]
  def isFlat(point: Point): UIO[Boolean]
  def mostRecentPoint: IO[String, Point]

  /**
   * Solves the line through left and right for the time at offset. Example: left (100, 10), right
   * (200, 20), offset 150 gives dx=10, dy=100, Dy=50, so 20 - 50*10/100 = 15. With dy zero the
   * double division yields an infinite or NaN time.
   */
  final def predict(offset: Long, left: Point, right: Point): LookupResult = {
    val dx = (right.time - left.time).toDouble
    val dy = (right.offset - left.offset).toDouble
    val Px = right.time.toDouble
    val Dy = (right.offset - offset).toDouble
    LookupResult.Prediction(Px - (Dy * dx) / dy)
  }
}

object LookupTable {

  /**
   * Index 0 holds the newest point, so stored offsets and times fall as the index grows; size_
   * counts the filled slots and is capped at tableMaxSize.
   */
  private[lag] class Points(tableMaxSize: Int) {
    private val offsets: Array[Long] = new Array(tableMaxSize)
    private val times: Array[Long]   = new Array(tableMaxSize)
    private var size_ : Int          = 0

    def prepended(point: Point): Points = {
      // Shifts every stored value one slot toward the end, so the value in the last slot is lost,
      // freeing index 0 for the new head.
      offsets.copyToArray(offsets, 1, tableMaxSize - 1)
      times.copyToArray(times, 1, tableMaxSize - 1)
      size_ = Math.min(size_ + 1, tableMaxSize)
      replaceHead(point)
    }

    def replaceHead(point: Point): Points = {
      offsets(0) = point.offset
      times(0) = point.time
      this
    }

    def size: Int = size_

    def headOption: Option[Point] =
      if (size_ > 0) Some(makePoint(0)) else None

    def head: Point =
      if (size_ > 0) makePoint(0) else throw new RuntimeException("Can't get head element of empty array.")

    def last: Point =
      if (size_ > 0) makePoint(size_ - 1) else throw new RuntimeException("Can't get last element of empty array.")

    def nonEmpty: Boolean = size_ > 0

    /**
     * Scans from newest to oldest for the first stored pair whose offsets bracket the given one,
     * returned as (older, newer). Example: offsets [300, 200, 100] and offset 150 match at i=2,
     * giving the 100 and 200 points. If no pair brackets it, the result is the oldest and newest
     * points, and predict extrapolates along that line.
     */
    def findSlot(offset: Long): (Point, Point) =
      (0 until size_)
        .collectFirst {
          case i if i > 0 && offset >= offsets(i) && offset <= offsets(i - 1) => makePoint(i) -> makePoint(i - 1)
        }
        .getOrElse(last -> head)

    /**
     * Example: with the two newest offsets both 500, a new point at offset 500 counts as flat.
     * addPoint then keeps the earlier point and only moves the head's time forward.
     */
    def isFlat(point: Point): Boolean =
      if (size_ > 1) {
        point.offset == offsets(0) && point.offset == offsets(1)
      } else {
        false
      }

    private def makePoint(idx: Int): Point = Point(offsets(idx), times(idx))
  }

  final case class Point(offset: Long, time: Long)

  sealed trait LookupResult
  object LookupResult {
    case object TooFewPoints                  extends LookupResult
    case object LagIsZero                     extends LookupResult
    final case class Prediction(time: Double) extends LookupResult

  }

  sealed trait AddPointResult
  object AddPointResult {
    case object OutOfOrder   extends AddPointResult
    case object NonMonotonic extends AddPointResult
    case object Updated      extends AddPointResult
    case object Inserted     extends AddPointResult
  }

  def inMemory: ZLayer[MemoryTableConfig, Nothing, LookupTable] = ZLayer.fromZIO(inMemoryZIO)
  def inMemoryZIO: ZIO[MemoryTableConfig, Nothing, LookupTable] =
    for config <- ZIO.service[MemoryTableConfig]
    yield new MemoryTable(new Points(config.size))

  def apply(conf: MemoryTableConfig): LookupTable = new MemoryTable(new Points(conf.size))

  class MemoryTable(points: Points) extends LookupTable {

    /**
     * The time check runs first, so a point that is both too early and has a smaller offset
     * reports OutOfOrder.
     */
    override def addPoint(point: Point): UIO[AddPointResult] =
      mostRecentPoint.either.flatMap {
        case Right(Point(_, mrpTime)) if mrpTime >= point.time => ZIO.succeed(AddPointResult.OutOfOrder)
        case Right(Point(mrpOffset, _)) if mrpOffset > point.offset => ZIO.succeed(AddPointResult.NonMonotonic)
        case Right(_) =>
          ZIO.ifZIO(isFlat(point))(
            onTrue = ZIO.succeed(points.replaceHead(point)).as(AddPointResult.Updated),
            onFalse = insert(point)
          )
        case Left(_) => insert(point) // no data
      }

    private def insert(point: Point) = ZIO.succeed(points.prepended(point)).as(AddPointResult.Inserted)

    override def lookup(offset: Long): UIO[LookupResult] = {
      // The zero-lag test comes before the size check, so a one-point table still answers
      // LagIsZero for its own offset.
      if (points.nonEmpty && offset == points.head.offset) ZIO.succeed(LookupResult.LagIsZero)
      else if (points.size < 2) ZIO.succeed(LookupResult.TooFewPoints)
      else ZIO.succeed(estimate(offset, points))
    }

    override def mostRecentPoint: IO[String, Point] =
      ZIO.fromOption(points.headOption).orElseFail("No data in table")

    override def length: UIO[Long] = ZIO.succeed(points.size.toLong)

    override def isFlat(point: Point): UIO[Boolean] = ZIO.succeed(points.isFlat(point))

    private def estimate(offset: Long, points: Points): LookupResult = {
      // we assume that the table is monotonic (both offsets and times are
      // increasing).
      val (left, right) = points.findSlot(offset)

      predict(offset, left, right)
    }
  }

  object MemoryTableConfig {
    val SizeDefault: Int = 60
  }

  final case class MemoryTableConfig(
      size: Int
  )

}
