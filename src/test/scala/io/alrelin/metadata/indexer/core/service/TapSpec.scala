/*
 * Checks the per-key error tap: accepted errors are ignored, one counted failure among seven
 * results opens it, rejections count as successes until it reopens, and removed keys drop their
 * state.
 */
package io.alrelin.metadata.indexer.core.service

import org.junit.runner.RunWith
import zio.*
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

@RunWith(classOf[ZTestJUnitRunner])
class TapSpec extends ZIOSpecDefault {
  def spec = suite("Tap")(
    test("opens past the error bound, ignores accepted errors, and reopens after rejections") {
      for {
        // A tap with a 10% bound that counts only errors other than "accepted" and rejects with a
        // message naming the key.
        tap      <- Tap.make[String, String](0.1, _ != "accepted", key => s"rejected $key")
        // Five accepted failures do not count toward the bound.
        _        <- tap("k", ZIO.fail("accepted")).flip.repeatN(4)
        ok       <- tap("k", ZIO.succeed("ok"))
        _        <- tap("k", ZIO.fail("boom")).flip
        // 1 failure in 7 results is past 10%; each rejection counts as a success
        rejected <- tap("k", ZIO.succeed("ok")).flip.repeatN(2)
        // The tap is per key, so another key is unaffected.
        other    <- tap("other", ZIO.succeed("ok"))
        // Three rejections counted as successes give 1 failure in 10 results, 10%, which is not
        // past the bound, so the call runs.
        reopened <- tap("k", ZIO.succeed("ok"))
        _        <- tap.removeKeys(Set("k"))
        keys     <- tap.keys
      } yield assertTrue(ok == "ok", rejected == "rejected k", other == "ok", reopened == "ok", keys == Set("other"))
    }
  )
}
