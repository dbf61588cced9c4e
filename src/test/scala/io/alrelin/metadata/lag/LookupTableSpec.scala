/*
 * Checks a bounded lookup table of points in two scenarios. The first covers how addPoint
 * classifies each new point and keeps the table within its configured size. The second covers how
 * lookup answers at the head, with too few points, and by interpolating or extrapolating between
 * stored points.
 */
package io.alrelin.metadata.lag

import io.alrelin.metadata.lag.LookupTable.*
import org.junit.runner.RunWith
import zio.*
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

@RunWith(classOf[ZTestJUnitRunner])
class LookupTableSpec extends ZIOSpecDefault {
  def spec = suite("LookupTable")(
    test("adding points: out of order, non monotonic, flat head moved forward, table bounded") {
      val table = LookupTable(MemoryTableConfig(3))
      for {
        first      <- table.addPoint(Point(100, 10))
        outOfOrder <- table.addPoint(Point(200, 10))
        nonMono    <- table.addPoint(Point(50, 20))
        // The result of this add is not checked. It moves a flat head, whose first coordinate
        // stays 100, forward, so the next add at 100 is expected to report Updated.
        _          <- table.addPoint(Point(100, 20))
        flat       <- table.addPoint(Point(100, 30))
        // Read before the later adds, so it shows the point left by the Updated add.
        head       <- table.mostRecentPoint
        _          <- table.addPoint(Point(300, 40))
        _          <- table.addPoint(Point(400, 50))
        // The final length is checked against the configured bound of 3.
        length     <- table.length
      } yield assertTrue(
        first == AddPointResult.Inserted,
        outOfOrder == AddPointResult.OutOfOrder,
        nonMono == AddPointResult.NonMonotonic,
        flat == AddPointResult.Updated,
        head == Point(100, 30),
        length == 3L
      )
    },
    test("lookup: zero lag at the head, too few points, interpolation and extrapolation") {
      val table = LookupTable(MemoryTableConfig(10))
      for {
        _        <- table.addPoint(Point(100, 10))
        // With only one point, a lookup at its first coordinate is LagIsZero, while the lookup at
        // 50 still needs a second point.
        zero     <- table.lookup(100)
        tooFew   <- table.lookup(50)
        _        <- table.addPoint(Point(200, 20))
        _        <- table.addPoint(Point(400, 30))
        // 150 lies halfway between 100 and 200, so the result is halfway between 10 and 20, which
        // is 15.
        inside   <- table.lookup(150)
        // 300 lies halfway between 200 and 400, giving halfway between 20 and 30, which is 25.
        upper    <- table.lookup(300)
        outside  <- table.lookup(0)
      } yield assertTrue(
        zero == LookupResult.LagIsZero,
        tooFew == LookupResult.TooFewPoints,
        inside == LookupResult.Prediction(15),
        upper == LookupResult.Prediction(25),
        // outside every bracket: the line through the oldest and newest points
        outside == LookupResult.Prediction(30 - 400 * 20.0 / 300)
      )
    }
  )
}
