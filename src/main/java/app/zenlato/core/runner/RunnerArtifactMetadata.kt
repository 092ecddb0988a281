/*
 * Serializable record of os, arch, a Long size, a sha256 string and a file name.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class RunnerArtifactMetadata(
    val os: String,
    val arch: String,
    val size: Long,
    val sha256: String,
    val fileName: String,
)
