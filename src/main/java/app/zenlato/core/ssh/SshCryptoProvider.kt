/*
 * Makes sure the provider registered as "BC" can do X25519 key agreement and Ed25519 signatures,
 * and swaps in a fresh bundled Bouncy Castle instance when it cannot. It then points sshj's
 * SecurityUtils at that provider by name. The lock keeps concurrent calls from interleaving on the
 * JVM-wide provider list.
 */
package app.zenlato.core.ssh

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Provider
import java.security.Security
import java.security.Signature

import javax.crypto.KeyAgreement

import net.schmizz.sshj.common.SecurityUtils

import org.bouncycastle.jce.provider.BouncyCastleProvider

private val providerLock = Any()

fun configureSshCryptoProvider() = synchronized(providerLock) {
    val installed = Security.getProvider("BC")
    val provider = if (installed != null && installed.supportsModernSshAlgorithms()) {
        installed
    } else {
        val candidate = BouncyCastleProvider()
        check(candidate.supportsModernSshAlgorithms()) { "Bundled Bouncy Castle provider lacks modern SSH algorithms" }
        // Security.addProvider returns -1 when a provider with that name is already present, so
        // the old one is removed first.
        Security.removeProvider("BC")
        check(Security.addProvider(candidate) != -1) { "Unable to install the bundled Bouncy Castle provider" }
        Security.getProvider("BC")
    }
    check(provider != null && provider.supportsModernSshAlgorithms()) { "Unable to initialize modern SSH cryptography" }
    SecurityUtils.setSecurityProvider(provider.name)
}

/**
 * A missing algorithm makes getInstance throw, and runCatching turns any such failure into false.
 */
private fun Provider.supportsModernSshAlgorithms(): Boolean = runCatching {
    KeyAgreement.getInstance("X25519", this)
    KeyFactory.getInstance("X25519", this)
    KeyPairGenerator.getInstance("X25519", this)
    Signature.getInstance("Ed25519", this)
}.isSuccess
