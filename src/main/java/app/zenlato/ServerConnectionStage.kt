/*
 * Ordered connection stages, each with a user-facing progress message.
 */
package app.zenlato

enum class ServerConnectionStage(val message: String) {
  CONNECTING("正在连接并验证 SSH 登录"),
  PREPARING_RUNNER("SSH 已连接，正在检查或安装 Runner"),
  INSPECTING_SYSTEM("Runner 已就绪，正在读取服务器信息"),
}
