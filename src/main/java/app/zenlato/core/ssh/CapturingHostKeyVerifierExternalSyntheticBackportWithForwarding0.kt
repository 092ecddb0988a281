package app.zenlato.core.ssh
