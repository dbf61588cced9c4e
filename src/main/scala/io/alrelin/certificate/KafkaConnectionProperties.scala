package io.alrelin.certificate

/** Kafka client SSL properties built from PEM certificates. No security.protocol is set here. */
object KafkaConnectionProperties {

  sealed trait ServerCertificateCheck
  object ServerCertificateCheck {

    /** Trust these certificates; with none, the JVM default trust store applies. */
    final case class CheckChain(certs: PemCertificate*) extends ServerCertificateCheck

    /** Trust any server certificate and skip the host name check. */
    case object IgnoreUntrustedCertificate extends ServerCertificateCheck
  }

  sealed trait ClientCertificateAuth
  object ClientCertificateAuth {
    final case class CertAuth(certificateChain: PemCertificate, key: PemCertificate) extends ClientCertificateAuth
    case object NoAuth extends ClientCertificateAuth
  }

  def forCertificates(server: ServerCertificateCheck, client: ClientCertificateAuth): Map[String, AnyRef] = {
    val serverProps: Map[String, AnyRef] = server match {
      case ServerCertificateCheck.CheckChain() => Map.empty
      case ServerCertificateCheck.CheckChain(certs*) =>
        Map(
          "ssl.truststore.type" -> "PEM",
          "ssl.truststore.certificates" -> certs.map(_.text).mkString("\n")
        )
      case ServerCertificateCheck.IgnoreUntrustedCertificate =>
        Map(
          "ssl.endpoint.identification.algorithm" -> "",
          "ssl.engine.factory.class" -> classOf[TrustAllSslEngineFactory].getName
        )
    }
    val clientProps: Map[String, AnyRef] = client match {
      case ClientCertificateAuth.CertAuth(chain, key) =>
        Map(
          "ssl.keystore.type" -> "PEM",
          "ssl.keystore.certificate.chain" -> chain.text,
          "ssl.keystore.key" -> key.text
        )
      case ClientCertificateAuth.NoAuth => Map.empty
    }
    serverProps ++ clientProps
  }
}
