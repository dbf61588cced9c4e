/*
 * Checks the Kafka client properties built for server certificate checks without client
 * authentication. A certificate chain becomes a PEM trust store; ignoring untrusted certificates
 * installs an SSL engine factory instead.
 */
package io.alrelin.certificate

import io.alrelin.certificate.KafkaConnectionProperties.ClientCertificateAuth.NoAuth
import io.alrelin.certificate.KafkaConnectionProperties.ServerCertificateCheck.{CheckChain, IgnoreUntrustedCertificate}
import org.junit.runner.RunWith
import zio.*
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import scala.jdk.CollectionConverters.*

@RunWith(classOf[ZTestJUnitRunner])
class KafkaConnectionPropertiesSpec extends ZIOSpecDefault {
  def spec = suite("KafkaConnectionProperties")(
    test("a chain becomes a PEM trust store, an empty chain adds nothing") {
      // Certificates are joined by newlines in chain order, so A and B give "A\nB". An empty chain
      // yields no properties at all rather than an empty trust store.
      val props = KafkaConnectionProperties.forCertificates(CheckChain(PemCertificate("A"), PemCertificate("B")), NoAuth)
      assertTrue(
        props == Map("ssl.truststore.type" -> "PEM", "ssl.truststore.certificates" -> "A\nB"),
        KafkaConnectionProperties.forCertificates(CheckChain(), NoAuth).isEmpty
      )
    },
    test("trust-all sets the engine factory, whose client engine can be created") {
      val props = KafkaConnectionProperties.forCertificates(IgnoreUntrustedCertificate, NoAuth)
      for {
        // The factory class is loaded by name and built through its no-argument constructor;
        // configure with an empty map must succeed before an engine is requested.
        factory <- ZIO.attempt {
          Class.forName(props("ssl.engine.factory.class").toString).getDeclaredConstructor().newInstance()
            .asInstanceOf[org.apache.kafka.common.security.auth.SslEngineFactory]
        }
        _      <- ZIO.attempt(factory.configure(Map.empty[String, AnyRef].asJava))
        engine <- ZIO.attempt(factory.createClientSslEngine("localhost", 9093, "localhost"))
      } yield assertTrue(props("ssl.endpoint.identification.algorithm") == "", engine.getUseClientMode)
    }
  )
}
