package app.zenlato

/**
 * Two ways to authenticate, visible only within this file.
 */
private enum class AuthenticationChoice { PASSWORD, PRIVATE_KEY }
