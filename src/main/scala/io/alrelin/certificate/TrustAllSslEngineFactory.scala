/*
 * Kafka creates this factory by class name when KafkaConnectionProperties sets
 * ssl.engine.factory.class for IgnoreUntrustedCertificate. configure must run before
 * createClientSslEngine, because it builds the shared SSLContext from which every client engine is
 * made.
 */
package io.alrelin.certificate

import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util
import javax.net.ssl.{SSLContext, SSLEngine, TrustManager, X509TrustManager}
import org.apache.kafka.common.security.auth.SslEngineFactory

/**
 * Client SSL engines that trust any server certificate and skip the host name check. The key
 * managers are the JVM defaults: the ssl.keystore.* properties of CertAuth are not read here.
 */
class TrustAllSslEngineFactory extends SslEngineFactory {
  /**
   * Accepts every chain without inspecting it, and advertises no accepted issuers.
   */
  private val trustAll: X509TrustManager = new X509TrustManager {
    def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
    def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
    def getAcceptedIssuers: Array[X509Certificate] = Array.empty
  }

  private var context: SSLContext = null

  override def configure(configs: util.Map[String, ?]): Unit = {
    context = SSLContext.getInstance("TLS")
    // The null SecureRandom leaves the context on its default source of randomness.
    context.init(null, Array[TrustManager](trustAll), null)
  }

  override def createClientSslEngine(peerHost: String, peerPort: Int, endpointIdentification: String): SSLEngine = {
    val engine = context.createSSLEngine(peerHost, peerPort)
    engine.setUseClientMode(true)
    engine
  }

  override def createServerSslEngine(peerHost: String, peerPort: Int): SSLEngine =
    // Only client engines are made, so asking for a server engine fails.
    throw new UnsupportedOperationException("client-side factory only")

  /**
   * The factory is never rebuilt on reconfiguration, and it exposes no key or trust store to
   * Kafka.
   */
  override def shouldBeRebuilt(nextConfigs: util.Map[String, AnyRef]): Boolean = false
  override def reconfigurableConfigs(): util.Set[String] = util.Set.of()
  override def keystore(): KeyStore = null
  override def truststore(): KeyStore = null
  override def close(): Unit = ()
}
