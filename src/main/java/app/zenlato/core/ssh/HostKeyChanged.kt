/*
 * Exception carrying both the stored pin and the differing key the server presented.
 */
package app.zenlato.core.ssh

import app.zenlato.core.model.HostKeyPin

class HostKeyChanged(
    val expected: HostKeyPin,
    val actual: HostKeyCandidate,
) : Exception("The server host key changed")
