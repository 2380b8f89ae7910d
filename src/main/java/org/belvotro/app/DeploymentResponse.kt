/*
 * Status code and reported channel from a deployment probe.
 */
package org.belvotro.app

data class DeploymentResponse(val status: Int, val channel: String?)
