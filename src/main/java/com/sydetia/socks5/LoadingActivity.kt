package com.sydetia.socks5

/**
 * Top-level, so each is one copy shared across the process.
 */
var vpnmode = 0

var appstatus = 0

var vpnstatus = 0

var ads = 0

var adsratio = 0

var customads = 0

var disabledadmobnativeads = 0

var disabledgamnativeads = 0

var disabledads = 0

var disabledgamads = 0

var ipv4 = ""

var ipv6 = ""

var port = "10001"

var blacklist = ""

var apps = ""

var edited = 0
