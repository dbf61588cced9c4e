package io.alrelin.certificate

/** PEM text: one certificate, a certificate chain, or a private key. */
final case class PemCertificate(text: String)
